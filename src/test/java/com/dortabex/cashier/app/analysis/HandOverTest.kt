package com.dortabex.cashier.app.analysis

import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.view.View
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.CardFlowActivity
import com.dortabex.cashier.app.analysis.activity.CardFlowStockActivity
import com.dortabex.cashier.app.analysis.activity.FundFlowActivity
import com.dortabex.cashier.app.analysis.activity.FundFlowStockActivity
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.expectAll
import com.dortabex.cashier.testing.layOut
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.fenbenor.extension.toMoneyString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

private fun money(v: String) = BigDecimal(v).toMoneyString()

/** The texts of one tab's page (a fragment of the pager). */
private fun FragmentActivity.page(i: Int): List<String> {
    layOut()
    val f = supportFragmentManager.fragments.filter { it.view != null }.sortedBy { (it.view!!.parent as ViewPager).indexOfChild(it.view) }
    val tab = (if (f.size > i) f[i] else f.last()).view!!
    return tab.texts()
}

/** Jobs 63 and 64: the cashier hand-over per pay type and the card-use summary per cashier. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class HandOverTest {

    @Test
    fun theHandOverListsEachCashiersTakingsPerPayTypeAndTheBillsBehindARow() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val boss = server.boss()
            val bob = server.person("鲍勃", 4)
            val ann = server.person("安娜", 3)
            server.bill(boss, ann, 0, listOf(0 to 30, 2 to 20))   // cash and WeChat in one bill
            server.bill(boss, 0, 2, listOf(1 to 15))              // bank card
            server.bill(bob, 0, 0, listOf(0 to 40))
            val otherDay = Date(System.currentTimeMillis() - 3 * 24L * 3600 * 1000)
            server.bill(boss, 0, 0, listOf(0 to 99), otherDay) // another day
            val sameMonth = Calendar.getInstance().apply { time = otherDay }.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)

            openReports(shop).tap("收银交账")
            val flow = next(FundFlowActivity::class.java)
            flow.expectAll("店长", "合计：" + money("65"), "鲍勃", "合计：" + money("40"), "现金", money("30"), "微支付", money("20"),
                "银联卡", money("15"), "免单")
            (flow.expect("按月").parent as View).performClick() // the 按月 tab, as a finger taps it: the month is asked for
            assertTrue(waitUntil { flow.page(1).contains("合计：" + money(if (sameMonth) "164" else "65")) })
            (flow.expect("按天").parent as View).performClick() // back to the day

            flow.tap("现金") // the boss's, who comes first
            val stock = next(FundFlowStockActivity::class.java)
            stock.expectAll("安娜", money("30"))
            assertTrue(stock.texts(tall = true).any { it.startsWith("收银员：店长\n收款类型：现金") })
            stock.tap("安娜")
            assertEquals(server.rows("bills").first { it["pay_fees"].asDouble == 50.0 }["uuid"].asString,
                startedIntent(TicketActivity::class.java).getStringExtra("tid"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theCardUseSummaryCountsEachCardTypePerCashierByDayAndByMonth() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val boss = server.boss()
            val ann = server.person("安娜", 3)
            val vip = server.card(ann, "VIP卡", 3, money = 500)
            val price = server.card(ann, "会员价卡", 12, money = 300)
            server.bill(boss, ann, 0, listOf(vip to 50))
            server.bill(boss, ann, 0, listOf(price to 20))
            server.bill(boss, ann, 6, listOf(), items = listOf(6 to 2)) // two uses of a 次卡
            val early = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1) }
            val sameDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1
            server.bill(boss, ann, 0, listOf(vip to 30), early.time)  // earlier this month

            openReports(shop).tap("耗卡汇总")
            val flow = next(CardFlowActivity::class.java)
            assertTrue(waitUntil { flow.page(0).contains("耗次卡") })
            val day = flow.page(0)
            assertTrue(day.toString(), day.containsAll(listOf("店长", "耗储值卡合计：" + money(if (sameDay) "100" else "70"), "耗折扣储值卡",
                money(if (sameDay) "80" else "50"), "耗会员价储值卡", money("20"), "耗返额储值卡", "耗次卡", "2次", "耗时段卡", "0次")))

            (flow.expect("按月").parent as View).performClick() // the 按月 tab, as a finger taps it: the month is asked for
            assertTrue(waitUntil { flow.page(1).contains("耗储值卡合计：" + money("100")) })
            assertTrue(flow.page(1).contains(money("80")))

            flow.tap("耗会员价储值卡")
            val stock = next(CardFlowStockActivity::class.java)
            stock.expectAll("安娜", money("20"))
            assertTrue(stock.texts(tall = true).contains("收银员：店长\n耗卡类型：耗会员价储值卡"))
        } finally {
            server.stop()
        }
    }
}
