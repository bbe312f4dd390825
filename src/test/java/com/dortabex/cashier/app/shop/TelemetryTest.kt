package com.dortabex.cashier.app.shop

import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.ec.activity.EcActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.launch
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.pullDown
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 102: the app's usage logs (API calls, pages, supplies clicks) are kept while offline and sent once it is back. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp") // a tall phone: the whole 门店 list shows
class TelemetryTest {
    private val supplies = """{
      "ec_categories": {"1": {"id": "1", "title": "打印纸"}},
      "ec_items": {"1": {"cid": "1", "num_iid": 600123456789, "title": "热敏打印纸57mm", "pic_url": "", "coupon_click_url": "https://uland.taobao.example/coupon/501",
        "coupon_end_time": "2099-01-01T00:00:00.000Z", "coupon_info": "满20元减5元", "coupon_remain_count": 30, "item_url": "https://item.taobao.example/501",
        "reserve_price": 25.0, "final_price": 20.0}}
    }"""

    private val db get() = CApp.database

    /** The rows the three log tables hold, by the tag each is reported under. */
    private fun kept() = mapOf(
        "LogApi" to db.apiLogDao.listLogs().map { it.toString() },
        "LogFootprint" to db.footprintDao.listFootprints().map { it.toString() },
        "LogEcClick" to db.ecClickDao.listClicks().map { it.toString() })

    @Test
    fun browsingOfflineKeepsTheLogsAndSendsThemOnceTheAppComesBackOnline() {
        var server = startServer(supplies)
        try {
            val home = openNewShop()
            home.openTab(R.id.shop_nav_shop)
            home.tap("耗材")
            val supplies = nextController(EcActivity::class.java)
            supplies.get().expect("热敏打印纸57mm")
            server.stop() // offline from here

            supplies.get().tap("热敏打印纸57mm") // a supplies click
            supplies.pause() // the supplies page left
            home.openTab(R.id.shop_nav_index) // the 门店 tab left
            pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)) // an API call that fails
            assertTrue("kept: ${kept()}", waitUntil { kept().values.all { it.isNotEmpty() } })
            val offline = kept()
            assertTrue(offline["LogFootprint"]!!.any { ",门店," in it } && offline["LogFootprint"]!!.any { ",门店耗材选购," in it })
            assertTrue(offline["LogEcClick"]!!.single().contains("\"num_iid\":600123456789"))

            server = startServer() // online again: the user closes the app and opens it from the launcher
            launch()
            assertTrue("kept: ${kept()}", waitUntil { kept().values.all { it.isEmpty() } })
            val sent = synchronized(server) { server.table("reports").entrySet().map { it.value.asJsonObject }
                .map { it.get("tag").asString to it.get("payload").asString } }
            for ((tag, rows) in offline) for (row in rows) assertTrue("$tag $row not in $sent", (tag to row) in sent)
        } finally {
            server.stop()
        }
    }
}
