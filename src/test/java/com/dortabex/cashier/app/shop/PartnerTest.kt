package com.dortabex.cashier.app.shop

import android.content.Intent
import cashier.server.PluginSeeds
import cashier.server.Server
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.shop.activity.PartnerActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.toMoney
import com.dortabex.cashier.testing.withText
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.AccountPrefs
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Job 21: the partner programme. Nothing in the app opens the screen (README): it is started as its
 * callers would start it, with no extras.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1600dp")
class PartnerTest {
    private fun openPartner(): PartnerActivity = Robolectric.buildActivity(PartnerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PartnerActivity::class.java)).setup().get()

    private fun row(s: Server, table: String, id: Int, vararg kv: Pair<String, Any>) = s.put(table, "$id", JsonObject().apply {
        for ((k, v) in kv) if (v is Number) addProperty(k, v) else addProperty(k, v.toString())
    })

    /** A shop another boss registered under the partner aid, having paid purchase. */
    private fun subordinate(s: Server, aid: String, name: String, purchase: Double) {
        val sid = PluginSeeds.nextId(s)
        row(s, "shops", sid, "sid" to sid, "shop_name" to name)
        row(s, "accounts", sid, "phone_number" to "1390000${sid % 10000}".padEnd(11, '0'))
        row(s, "users", PluginSeeds.nextId(s), "sid" to sid, "role" to 1, "open_aid" to "$sid")
        row(s, "partner_subs", sid, "aid" to aid, "sid" to sid, "purchase" to purchase)
    }

    @Test
    fun aNewShopSeesTheChecklistOfConditions() {
        val server = startServer()
        try {
            openNewShop()
            val partner = openPartner()
            val page = partner.window.decorView
            assertTrue(waitUntil { page.withText("合伙人条件").isNotEmpty() })
            assertTrue(page.withText("手机号未绑定").isNotEmpty()) // no phone bound yet
            assertTrue(page.withText("欠缺门店信息").isNotEmpty()) // no address yet
            assertTrue(page.withText("购买技术服务").isNotEmpty()) // the new shop's cloud storage runs
            partner.tap("手机号未绑定")
            next(AccountActivity::class.java)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPartnerSeesCommissionAndSubordinates() {
        val server = startServer()
        try {
            openNewShop()
            // the phone was bound and the address filled in earlier
            AccountPrefs.devicePhoneNumber = "13812345678"
            val shop = ShopRepository.activeShop!!
            shop.province = "浙江省"; shop.city = "杭州市"; shop.district = "西湖区"; shop.addr = "文三路100号"
            CApp.database.shopDao().updateShop(shop)
            server.put("partner_docs", "rule", JsonObject().apply { // the operator's rule page
                addProperty("img_url", ""); addProperty("title", "合伙人规则"); addProperty("desc", "三级返佣")
                addProperty("link", "https://www.partner-portal.example/agent/rule.html")
            })
            val sid = ShopRepository.activeShop!!.sid // the account of this shop's boss, on the server
            val aid = server.table("users").entrySet().map { it.value.asJsonObject }
                .first { it.get("sid").asInt == sid && it.get("role").asInt == 1 }.get("open_aid").asString
            subordinate(server, aid, "小美发屋", 360.0)
            subordinate(server, aid, "大众理发", 900.0)
            for (i in 3..101) subordinate(server, aid, "店$i", 0.0) // 101 in all: three pages of 50

            val partner = openPartner()
            val page = partner.window.decorView
            assertTrue(waitUntil { page.withText("账户状态【高佣】").isNotEmpty() }) // 50 shops brought in or more
            assertTrue(page.withText("合伙人规则").isNotEmpty())
            assertTrue(page.withText(378.0.toMoney()).isNotEmpty()) // 30% of 1260 paid by level 1
            assertTrue(page.withText("小美发屋").isNotEmpty())
            assertTrue(page.withText("大众理发").isNotEmpty())
            val more = partner.findViewById<SmartRefreshLayout>(com.dortabex.cashier.R.id.refresh_refresh)
            assertTrue(waitUntil { more.autoLoadMore(); partner.texts(tall = true).contains("店101") }) // pulled up twice: the third page
        } finally {
            server.stop()
        }
    }
}
