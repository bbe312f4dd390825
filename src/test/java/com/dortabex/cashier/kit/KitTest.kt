package com.dortabex.cashier.kit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.AccountPrefs
import com.fenbenor.data.ShopRepository
import od.Item
import od.ItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import session.AppSession

/** The other-version kit's rules that its screens rest on: list rows, and the session's current shop. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class KitTest {
    private fun row(text: String, click: (() -> Unit)? = null) =
        Item("text", { TextView(it.context) }, { (it as TextView).text = text }, click?.let { c -> { _ -> c() } })

    @Test
    fun theAdapterShowsItsRowsInOrderAndARecycledRowKeepsNoOldTap() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val recycler = RecyclerView(activity)
        val adapter = ItemAdapter()
        adapter.attachTo(recycler)
        var taps = 0
        adapter.add(row("会员") { taps++ })
        adapter.add(row("员工"))
        adapter.refresh()
        recycler.measure(0, 0); recycler.layout(0, 0, 360, 640)
        assertEquals(listOf("会员", "员工"), (0 until recycler.childCount).map { (recycler.getChildAt(it) as TextView).text.toString() })
        recycler.getChildAt(0).performClick()
        assertEquals(1, taps)

        val first = recycler.findViewHolderForAdapterPosition(0)!!
        adapter.onBindViewHolder(first as ItemAdapter.Holder, 1) // the tapped row's view now shows a row without a tap
        first.itemView.performClick()
        assertEquals(1, taps)
        assertFalse(first.itemView.isClickable)
    }

    @Test
    fun theSessionSeesTheShopMadeActiveAndRestoresTheStoredOne() {
        for ((sid, name) in listOf(11 to "甲店", 12 to "乙店")) CApp.database.shopDao().insertShop(ShopRepository.Shop().apply {
            this.sid = sid; shopName = name; role = 1; deviceId = AccountPrefs.instance.deviceId.lowercase()
        })
        ShopRepository.setActiveSid(12)
        AppSession.restore()
        assertEquals(12, AppSession.current.shop.id)
        assertEquals("乙店", AppSession.current.shop.name())
        assertEquals(true, AppSession.current.user.isBoss())

        ShopRepository.activeShop = ShopRepository.shops.first { it.sid == 11 }
        assertEquals(11, AppSession.current.user.shopId())
    }
}
