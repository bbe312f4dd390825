package com.dortabex.cashier.app.plugin

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.webkit.WebView
import app.ui.ids.ViewIds
import cashier.server.PluginSeeds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.redPackGroup.activity.PluginRedPackGroupActivity
import com.dortabex.cashier.app.plugin.redPackGroup.activity.RPGroupAddActivity
import com.dortabex.cashier.app.plugin.redPackGroup.activity.RPGroupItemAddActivity
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.press
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.withText
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 81 and 82: a red-pack group campaign is created, then opened, shared and deleted. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class RedPackGroupTest {
    @Test
    fun aCampaignIsCreatedThenOpenedSharedAndDeleted() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("red_pack_group")
            completeShopProfile(server)
            val sid = ShopRepository.activeShop!!.sid
            // the campaign pages of this shop were visited twice and brought one member (counters the card shows)
            repeat(2) { server.put("plugin_visits", "${PluginSeeds.nextId(server)}", JsonObject().apply { addProperty("sid", sid); addProperty("plugin", "red_pack_group") }) }
            seedMember(server, "张三", mapOf("origin" to "red_pack_group"))

            // no campaign yet: the plugin opens the add screen
            shop.marketing(TAB_CUSTOMERS).tap("红包拼团拓客")
            next(PluginRedPackGroupActivity::class.java)
            val add = next(RPGroupAddActivity::class.java)
            add.expect("活动设置")
            assertTrue(add.window.decorView.withText("门店信息与画册信息残缺").isEmpty()) // the album is complete

            add.tap("添加项目")
            val item = next(RPGroupItemAddActivity::class.java)
            item.type("项目名", "洗剪吹")
            item.type("次数", "3")
            item.type("价值", "120")
            item.tap("添加")
            assertTrue(item.isFinishing)
            shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_OK, item.intent)
            add.window.decorView.expect("洗剪吹3次")

            add.type("套餐售价", "99")
            add.type("奖励红包", "40") // out of 6～30
            add.tap("活动结束日期")
            val next = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }
            (dialog() as DatePickerDialog).updateDate(next[Calendar.YEAR], next[Calendar.MONTH], next[Calendar.DAY_OF_MONTH])
            dialog().press(DialogInterface.BUTTON_POSITIVE)
            assertEquals("红包金额需在6～30元之间", toastOf { add.tap("创建") })
            assertEquals(null, server.table("red_pack_groups").get("$sid"))

            add.type("奖励红包", "10")
            add.tap("创建")
            assertTrue(waitUntil { add.isFinishing })
            val row = server.table("red_pack_groups").getAsJsonObject("$sid")
            val settings = JsonParser.parseString(row.get("settings").asString).asJsonObject
            assertEquals(99.0, settings.get("amount").asDouble, 0.0)
            assertEquals(10.0, settings.get("commission").asDouble, 0.0)
            assertEquals("洗剪吹", settings.getAsJsonArray("items")[0].asJsonObject.get("commodity").asString)

            // job 82: the campaign's visitors and members on the card (counted when the card was first shown), its page, share, delete
            val page = shop.marketing(TAB_CUSTOMERS)
            page.expect("浏览人数")
            assertTrue(page.texts().toString(), waitUntil { page.detailOf("浏览人数") == "2人" })
            assertEquals("1位", page.detailOf("拓得新会员"))
            page.tap("红包拼团拓客")
            val rpg = next(PluginRedPackGroupActivity::class.java)
            val web = rpg.findViewById<WebView>(ViewIds.rpg_web)
            assertTrue(waitUntil { shadowOf(web).lastLoadedUrl?.contains("rpg.html?id=" + row.get("rpg_open_id").asString) == true })
            assertEquals("未安装微信App，无法开展活动！", toastOf { rpg.findViewById<android.view.View>(ViewIds.rpg_share_app).performClick() })

            shadowOf(rpg).clickMenuItem(R.id.action_text_btn) // 删除
            dialog().press(DialogInterface.BUTTON_POSITIVE)
            assertTrue(waitUntil { rpg.isFinishing })
            assertFalse(server.table("red_pack_groups").getAsJsonObject("$sid").get("delete_at").isJsonNull)
        } finally {
            server.stop()
        }
    }
}
