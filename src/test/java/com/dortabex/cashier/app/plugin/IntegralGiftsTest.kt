package com.dortabex.cashier.app.plugin

import android.content.DialogInterface
import android.view.View
import app.ui.ids.ViewIds
import cashier.server.PluginSeeds
import com.dortabex.cashier.app.plugin.integral.activity.IntegralGiftActivity
import com.dortabex.cashier.app.plugin.integral.activity.PluginIntegralGiftsActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.press
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 84: the points gift shop lists the shop's gifts, shows one and removes it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class IntegralGiftsTest {
    private fun gift(server: cashier.server.Server, title: String, points: Int): Int {
        val id = PluginSeeds.nextId(server)
        val g = JsonObject()
        g.addProperty("ifid", id)
        g.addProperty("sid", ShopRepository.activeShop!!.sid)
        g.addProperty("title", title)
        g.addProperty("integral", points)
        g.addProperty("img", "https://static.example/$id.jpg")
        g.addProperty("imgs", "[]")
        server.put("integral_gifts", "$id", g)
        return id
    }

    @Test
    fun giftsAreListedAndOneIsRemoved() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("integral")
            val towel = gift(server, "毛巾", 100)
            gift(server, "洗发水", 300)

            shop.marketing(TAB_CASHIER).tap("积分商城")
            val screen = nextController(PluginIntegralGiftsActivity::class.java)
            val gifts = screen.get()
            gifts.window.decorView.expect("毛巾") // synced from the server by the refresh the screen starts on resume
            gifts.window.decorView.expect("洗发水")
            assertEquals(View.GONE, gifts.findViewById<View>(ViewIds.integral_gifts_btn).visibility)

            gifts.tap("毛巾")
            val detail = next(IntegralGiftActivity::class.java)
            assertEquals("100", detail.findViewById<android.widget.TextView>(ViewIds.integral_gift_integral).text.toString())
            shadowOf(detail).clickMenuItem(1) // 删除
            dialog().press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(waitUntil { detail.isFinishing })
            assertFalse(server.table("integral_gifts").getAsJsonObject("$towel").get("delete_at").isJsonNull)
            assertEquals(listOf("洗发水"), CApp.database.giftDao().listGifts(ShopRepository.activeShop!!.sid).map { it.title })
            screen.pause().resume() // back on the list: it refreshes again, without the removed gift
            assertTrue(waitUntil { gifts.window.decorView.texts().let { "毛巾" !in it && "洗发水" in it } })
        } finally {
            server.stop()
        }
    }
}
