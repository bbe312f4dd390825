package com.dortabex.cashier.app.plugin

import com.dortabex.cashier.app.plugin.distribution.activity.PluginDistributionActivity
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 85: the distribution card counts the members brought in; the three percentages are saved when they decrease. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class DistributionTest {
    @Test
    fun percentagesThatDecreaseAreSavedOthersAreRefused() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("distribution")
            seedMember(server, "张三", mapOf("parent_uid" to 7))
            seedMember(server, "李四", mapOf("parent_uid" to 7, "create_at" to "2020-01-05T08:00:00.000Z"))
            seedMember(server, "王五") // came in by himself

            val page = shop.marketing(TAB_CUSTOMERS)
            page.expect("累计拓得会员")
            assertTrue(page.texts().toString(), waitUntil { page.detailOf("累计拓得会员") == "2人" })
            assertEquals("1人", page.detailOf("本月新拓得会员"))

            page.tap("会员三级分销")
            val screen = next(PluginDistributionActivity::class.java)
            val sid = ShopRepository.activeShop!!.sid
            screen.type("一级提点", "10")
            screen.type("二级提点", "10")
            screen.type("三级提点", "5")
            screen.tap("保存")
            waitUntil(500) { false }
            assertNull(server.table("distribution_settings").get("$sid"))
            assertFalse(screen.isFinishing)

            screen.type("二级提点", "5")
            screen.type("三级提点", "2")
            screen.tap("保存")
            assertTrue(waitUntil { screen.isFinishing })
            val saved = server.table("distribution_settings").getAsJsonObject("$sid")
            assertEquals(listOf(10, 5, 2), (1..3).map { saved.get("parent_${it}_percent").asInt })
        } finally {
            server.stop()
        }
    }
}
