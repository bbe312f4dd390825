package com.dortabex.cashier.app.plugin

import android.content.DialogInterface
import android.widget.EditText
import cashier.server.PluginSeeds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.shopAlliance.activity.PluginShopAllianceActivity
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.press
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.AccountPrefs
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatCurrency
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 88: a shop that has its phone, location and album joins the alliance a shop nearby set up; its deposit stays unpaid. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class ShopAllianceTest {
    /** Another shop in the same city, which set up an alliance earlier (its own app did, through the same endpoints). */
    private fun allianceNearby(server: Server): String {
        val sid = PluginSeeds.nextId(server)
        server.put("shops", "$sid", JsonObject().apply {
            addProperty("sid", sid); addProperty("shop_name", "隔壁花店"); addProperty("city", "杭州市"); addProperty("addr", "文三路1号")
        })
        val saId = "sa$sid"
        server.put("shop_alliances", saId, JsonObject().apply {
            addProperty("sa_id", saId); addProperty("master_sid", sid); addProperty("city", "杭州市"); addProperty("place", "西湖区")
            addProperty("title", "杭州市爆王卡"); addProperty("post", ""); add("begin_at", JsonNull.INSTANCE); add("expire_at", JsonNull.INSTANCE)
            addProperty("earnest_money", 300.0); addProperty("earnest_count", 20); addProperty("price", 99.0); addProperty("rp_amount", 10.0)
            addProperty("stock", 0); addProperty("shop_count_limit", 3); addProperty("invite_string", "__ID__")
        })
        server.put("shop_alliance_shops", "${PluginSeeds.nextId(server)}", JsonObject().apply {
            addProperty("sas_id", sid + 5); addProperty("sa_id", saId); addProperty("sid", sid); addProperty("shop_name", "隔壁花店")
            addProperty("setting", """[{"commodity":"玫瑰","frequency":1,"value":20.0}]"""); addProperty("earnest_money", 300.0)
            addProperty("earnest_balance", 300.0); addProperty("earnest_trade_no", ""); add("earnest_transaction_id", JsonNull.INSTANCE)
            add("qr", JsonNull.INSTANCE); add("wx_open_id", JsonNull.INSTANCE); addProperty("rp_amount", 0); addProperty("transaction_count", 0)
        })
        return saId
    }

    /** Fills the 添加赠送项 dialog that shows (the count left at its default unless given) and saves the gift. */
    private fun fillGift(name: String, value: String, count: String? = null) {
        val d = dialog()
        d.findViewById<EditText>(R.id.alert_edit_1_input).setText(name)
        count?.let { d.findViewById<EditText>(R.id.alert_edit_2_input).setText(it) }
        d.findViewById<EditText>(R.id.alert_edit_3_input).setText(value)
        d.press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun aReadyShopJoinsTheAllianceNearbyAndItsDepositStaysUnpaid() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("shop_alliance")
            val saId = allianceNearby(server)

            // not ready yet: the checklist asks for the phone, the location and the album
            shop.marketing(TAB_CUSTOMERS).tap("霸王卡")
            val first = next(PluginShopAllianceActivity::class.java)
            first.window.decorView.expect("点击设置门店位置")
            first.window.decorView.expect("点击设置")

            AccountPrefs.devicePhoneNumber = "13812345678" // bound on the account screen
            completeShopProfile(server)
            val screen = reopen(first)
            screen.window.decorView.expect("杭州市爆王卡") // the alliance nearby
            screen.window.decorView.expect("隔壁花店")
            screen.tap("杭州市爆王卡")
            screen.expect("保证销售单数")
            assertEquals("${300.0.formatCurrency()}/店", screen.window.decorView.detailOf("保证金"))

            assertEquals("至少要有一个赠送项目", toastOf { screen.tap("保存并下一步") }) // no gift yet
            screen.tap("添加赠送项")
            fillGift("洗车", "50")
            screen.expect("洗车1次")
            screen.tap("保存并下一步")

            val sid = ShopRepository.activeShop!!.sid
            assertTrue(waitUntil { server.table("shop_alliance_shops").entrySet().any { it.value.asJsonObject.get("sid").asInt == sid } })
            val entry = server.table("shop_alliance_shops").entrySet().map { it.value.asJsonObject }.first { it.get("sid").asInt == sid }
            assertEquals(saId, entry.get("sa_id").asString)
            assertTrue(entry.get("setting").asString.contains("洗车"))

            // preparation: the deposit is ordered through WeChat Pay and stays unpaid
            screen.expect("点击缴纳")
            screen.tap("添加赠送项") // at once: the save names the entry by the sas_id the server answered
            fillGift("打蜡", "30")
            assertTrue(waitUntil { entry.get("setting").asString.contains("打蜡") })
            screen.tap("点击缴纳")
            assertTrue(waitUntil { server.table("trades").size() == 1 })
            assertEquals("unpaid", server.table("trades").entrySet().single().value.asJsonObject.get("status").asString)
            waitUntil(500) { false }
            screen.expect("点击缴纳")
        } finally {
            server.stop()
        }
    }

    @Test
    fun aShopWithNoAllianceNearbyCreatesOneThenAbandonsIt() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("shop_alliance")
            AccountPrefs.devicePhoneNumber = "13812345678"
            completeShopProfile(server)
            shop.marketing(TAB_CUSTOMERS).tap("霸王卡")
            val screen = next(PluginShopAllianceActivity::class.java)
            val page = screen.window.decorView
            page.expect("方圆约5公里内，没有可参与的活动！")
            assertTrue(com.fenbenor.data.ShopRepository.isActive) // cloud storage paid: creating is open
            page.tap("创建新活动")
            assertTrue("dialog: ${org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.texts()}", org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing != true)
            page.expect("杭州市爆王卡") // the terms the server offers
            page.tap("添加赠送项")
            fillGift("洗车", "80", count = "2")
            page.expect("洗车2次")
            page.tap("保存并下一步")

            val sid = ShopRepository.activeShop!!.sid
            assertTrue(waitUntil { server.table("shop_alliances").size() == 1 })
            val a = server.table("shop_alliances").entrySet().single().value.asJsonObject
            assertEquals(sid, a.get("master_sid").asInt)
            page.expect("点击缴纳") // preparation: this shop's deposit first
            page.tap("添加赠送项") // at once: the save names the entry by the sas_id the server answered
            fillGift("打蜡", "30")
            val entry = server.table("shop_alliance_shops").entrySet().single().value.asJsonObject
            assertTrue(waitUntil { entry.get("setting").asString.contains("打蜡") })

            org.robolectric.Shadows.shadowOf(screen).clickMenuItem(5) // 放弃活动
            dialog().press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(waitUntil { !a.get("delete_at").isJsonNull })
            page.expect("方圆约5公里内，没有可参与的活动！")
        } finally {
            server.stop()
        }
    }
}
