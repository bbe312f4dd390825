package com.dortabex.cashier.app.plugin

import cashier.server.PluginSeeds
import cashier.server.Server
import com.dortabex.cashier.app.cashier.tool.member_recharge.CTMemberRechargeActivity
import com.dortabex.cashier.app.plugin.customerServiceAgent.activity.PluginCustomerServiceAgentActivity
import com.dortabex.cashier.app.plugin.dcRecharge.activity.PluginDcRechargeActivity
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.start
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.withText
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatCurrency
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 86 and 87: the customer-service QR card and the members' online recharge figures. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class PluginStatusTest {
    private fun row(server: Server, table: String, fields: Map<String, Any>) {
        val r = JsonObject()
        r.addProperty("sid", ShopRepository.activeShop!!.sid)
        for ((k, v) in fields) if (v is Number) r.addProperty(k, v) else r.addProperty(k, v.toString())
        server.put(table, "${PluginSeeds.nextId(server)}", r)
    }

    private fun daysAgo(days: Int): String {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        return f.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days) }.time)
    }

    @Test
    fun theCustomerServiceCardSaysWhetherTheAlbumHasAQr() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("customer_service_agent")
            repeat(2) { row(server, "cs_agent_scans", emptyMap()) }
            val page = shop.marketing(TAB_MESSAGES)
            assertTrue(waitUntil { page.withText("分发次数").isNotEmpty() && page.detailOf("分发次数") == "2次" })
            assertEquals("未设置", page.detailOf("微信二维码")) // the album has no QR

            page.tap("客服微信二维码")
            val screen = next(PluginCustomerServiceAgentActivity::class.java)
            screen.tap("设置门店画册")
            assertEquals(ShopRepository.activeShop!!.sid, (startedIntent(ShopEditActivity::class.java).getSerializableExtra("shop") as ShopRepository.Shop).sid)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theRechargeFiguresAreCountedByDay() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("dc_recharge")
            row(server, "dc_recharges", mapOf("uid" to 1, "amount" to 100, "create_at" to daysAgo(0)))
            row(server, "dc_recharges", mapOf("uid" to 2, "amount" to 50.5, "create_at" to daysAgo(0)))
            row(server, "dc_recharges", mapOf("uid" to 1, "amount" to 30, "create_at" to daysAgo(1)))
            row(server, "dc_recharges", mapOf("uid" to 3, "amount" to 20, "create_at" to daysAgo(70)))
            val yesterdayThisMonth = Calendar.getInstance()[Calendar.DAY_OF_MONTH] > 1

            val page = shop.marketing(TAB_CASHIER)
            val monthCount = if (yesterdayThisMonth) 3 else 2
            assertTrue(waitUntil { page.withText("本月充值笔数").isNotEmpty() && page.detailOf("本月充值笔数") == "${monthCount}笔" })

            page.tap("会员自主充值")
            val screen = next(PluginDcRechargeActivity::class.java)
            assertEquals("2笔", screen.window.decorView.detailOf("当天充值笔数"))
            assertEquals(150.5.formatCurrency(), screen.window.decorView.detailOf("当天充值金额"))
            assertEquals("1笔", screen.window.decorView.detailOf("昨天充值笔数"))
            assertEquals((if (yesterdayThisMonth) 180.5 else 150.5).formatCurrency(), screen.window.decorView.detailOf("本月充值金额"))

            // 会员在线充值 (nothing in the app opens it): its 最低充值金额 row asks for the amount and saves it
            val online = start(CTMemberRechargeActivity::class.java)
            online.tap("最低充值金额")
            dialog().answer("200")
            online.expect(200.0.formatCurrency())
            assertEquals(200.0, server.table("dc_recharge_settings").getAsJsonObject("${ShopRepository.activeShop!!.sid}")["min_limit"].asDouble, 0.001)
        } finally {
            server.stop()
        }
    }
}
