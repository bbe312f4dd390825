package com.dortabex.cashier.app.plugin

import android.content.DialogInterface
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.card
import com.dortabex.cashier.app.cashier.person
import com.dortabex.cashier.app.plugin.integral.activity.PluginIntegralGiftsActivity
import com.dortabex.cashier.app.plugin.main.PluginInfoActivity
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.press
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.syncNow
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 80: browse the plugins, open a closed one's page, switch it on, then off again from its screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class PluginBrowseTest {
    @Test
    fun aClosedPluginIsSwitchedOnFromItsPageAndOffFromItsScreen() {
        val server = startServer()
        try {
            val shop = newShop(server)
            val page = shop.marketing(TAB_CASHIER)
            page.expect("会员自主充值")
            page.expect("积分商城")

            page.tap("积分商城")
            val info = next(PluginInfoActivity::class.java)
            assertEquals("integral", info.intent.getStringExtra("key"))
            shadowOf(info).clickMenuItem(R.id.action_text_btn) // 开启
            assertTrue(waitUntil { info.isFinishing })
            val sid = ShopRepository.activeShop!!.sid
            assertTrue(server.table("shops").getAsJsonObject("$sid").get("plugin").asString.contains("integral"))
            assertTrue(CApp.database.shopDao().listShops().first { it.sid == sid }.plugin.contains("integral"))

            // the next time the main screen opens, the card is open, totals the points members hold and leads to the plugin's own screen
            assertTrue(PluginManager.isEnabled("integral"))
            server.card(server.person("王芳", "13911112222", 3), "积分卡", ShopCate.IntegralCard, integral = 68)
            syncNow()
            val again = reopen(shop).marketing(TAB_CASHIER)
            again.expect("已启用")
            again.expect("1人")
            again.expect("68")
            again.tap("积分商城")
            val gifts = next(PluginIntegralGiftsActivity::class.java)

            // 停用 on the plugin's screen switches it off again
            shadowOf(gifts).clickMenuItem(1)
            dialog().press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(waitUntil { gifts.isFinishing })
            assertFalse(server.table("shops").getAsJsonObject("$sid").get("plugin").asString.contains("integral"))
            assertFalse(PluginManager.isEnabled("integral"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun enablingAnEnabledPluginAsksNothingOfTheServer() {
        val server = startServer()
        try {
            newShop(server)
            enable("dc_recharge")
            val before = server.table("shops").toString()
            var code = -1
            PluginManager.enablePlugin("dc_recharge") { c, _ -> code = c }
            assertEquals(1, code)
            assertEquals(before, server.table("shops").toString())
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPluginIsNotSwitchedOnOnceCloudStorageHasExpiredAndTheReplySaysSo() {
        val server = startServer()
        try {
            newShop(server)
            val sid = ShopRepository.activeShop!!.sid
            server.table("shops").getAsJsonObject("$sid").addProperty("expiration", "2020-01-01T00:00:00.000Z")
            var info = ""
            PluginManager.enablePlugin("integral") { _, i -> info = i }
            assertTrue(waitUntil { info.isNotEmpty() })
            assertTrue(info, info.contains("云存储")) // PluginInfoActivity hands such a reply back to offer cloud storage
            assertFalse(PluginManager.isEnabled("integral"))
            assertFalse(server.table("shops").getAsJsonObject("$sid").get("plugin").asString.contains("integral"))
        } finally {
            server.stop()
        }
    }
}
