package com.dortabex.cashier.app.fund

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cashier.server.FundRoutes
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.SettleAccountActivity
import com.dortabex.cashier.app.setting.activity.SettleAccountBankSetActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Jobs 74 and 75: the settlements of collected payments and their bank card. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SettleAccountTest {

    private fun views(v: View): Sequence<View> =
        if (v is ViewGroup) sequenceOf(v) + (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else sequenceOf(v)

    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

    /** Taps the shown row holding the text, as a finger on it does. */
    private fun tap(a: Activity, text: String) {
        var row: View? = null
        assertTrue("no $text", waitUntil { row = views(a.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }; row != null })
        while (!row!!.hasOnClickListeners()) row = row!!.parent as View
        row!!.performClick()
    }

    /** Store tab → 代收款结算, once its bank card and records are on screen. */
    private fun openSettlement(shop: ShopActivity): SettleAccountActivity {
        shop.findViewById<BottomNavigationView>(R.id.shop_nav).selectedItemId = R.id.shop_nav_shop
        tap(shop, "代收款结算")
        val settle = next(SettleAccountActivity::class.java)
        assertTrue(waitUntil { texts(settle).contains("结算记录") })
        return settle
    }

    @Test
    fun theBossSetsTheBankCardAndSeesItOnTheSettlementScreen() {
        val server = startServer()
        try {
            val shop = openNewShop()
            var settle = openSettlement(shop)
            assertTrue(texts(settle).containsAll(listOf("工商银行", "未设置")))

            settle.findViewById<View>(R.id.card_card).performClick()
            val set = next(SettleAccountBankSetActivity::class.java)
            tap(set, "工商银行")
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(3)) // 建设银行
            val edits = views(set.window.decorView).filterIsInstance<EditText>().toList()
            edits[0].setText("62270012")           // too short for a card number
            edits[1].setText("张三")
            tap(set, "保存")
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "银行卡号格式错误" })

            edits[0].setText("6227001234567890")
            tap(set, "保存")
            assertTrue(waitUntil { set.isFinishing })

            settle.finish()
            settle = openSettlement(shop)
            assertTrue(texts(settle).containsAll(listOf("建设银行", "************7890", "*三")))
        } finally {
            server.stop()
        }
    }

    @Test
    fun payoutsShowWithTheirStateAndRefundsFillTheRefundAccount() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            FundRoutes.payout(server, sid, 12000, 72, "SUCCESS", "P1", "")
            FundRoutes.payout(server, sid, 5000, 30, "BANK_FAIL", "P2", "户名不符")
            FundRoutes.payout(server, sid, 3000, 18, "FAILED", "", "")
            val settle = openSettlement(shop)
            val texts = texts(settle)
            assertTrue(texts.toString(), texts.containsAll(listOf("✅到账成功", "♻️失败退款", "⚠️打款失败", "原由", "户名不符")))
            assertTrue(texts.any { it.startsWith("退款账户：") && it.contains("50.00") })
            assertEquals(3, texts.count { it == "服务费" })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSettlementScreenClosesWhenCloudStorageHasExpired() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val settle = openSettlement(shop)
            ShopRepository.activeShop!!.expiration = java.util.Date(System.currentTimeMillis() - 1000)
            shadowOf(settle).callOnPause()
            assertTrue(settle.isFinishing)
        } finally {
            server.stop()
        }
    }
}
