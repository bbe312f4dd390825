package com.dortabex.cashier.app.analysis

import android.app.DatePickerDialog
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.BillsActivity
import com.dortabex.cashier.app.cashier.PrinterSocket
import com.dortabex.cashier.app.cashier.pairedPrinter
import com.dortabex.cashier.app.analysis.activity.SellStateActivity
import com.dortabex.cashier.app.cashier.openShopSelling
import com.dortabex.cashier.app.cashier.walkInTicket
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.shop.activity.ShopBalanceActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.testing.backTo
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expectAll
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.syncNow
import com.fenbenor.extension.toMoneyString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.fakes.RoboMenuItem
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

private fun money(v: String) = BigDecimal(v).toMoneyString()

/** Jobs 59, 60, 61, 65, 66: today's totals and the report menu, the wipe, a day's bills, unused balances, sales ranking. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ReportsTest {

    @Test
    fun theReportMenuShowsTodaysTotalsAndTheWipeSetsThemBackToZero() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val boss = server.boss()
            val ann = server.person("安娜", 3)
            val card = server.card(ann, "VIP卡", 3, money = 200)
            checkout(0, "散客", listOf(0 to 30))      // walk-in, cash
            checkout(ann, "安娜", listOf(card to 50)) // member, paid by card
            server.bill(boss, ann, 0, listOf(0 to 100), daysAgo(2)) // not today
            syncNow()

            val reports = openReports(shop)
            val header = { id: Int -> reports.findViewById<TextView>(id).text.toString() }
            reports.expectAll("营业票据", "收银交账", "耗卡汇总", "未消耗", "销售数量", "会员消费", "储值卡消耗")
            assertEquals(money("30"), header(R.id.cell_grid_header_performance))
            assertEquals("2", header(R.id.cell_grid_header_bills))
            assertEquals(money("50"), header(R.id.cell_grid_header_dc_cost))

            // 清空 → 清空: the server deletes the shop's bills and cards; the app resyncs
            reports.onOptionsItemSelected(RoboMenuItem(R.id.action_clean))
            dialog().ok()
            assertTrue(waitUntil { server.rows("bills").all { !it["delete_at"].isJsonNull } })
            syncNow(byApp = true)
            assertEquals(0, CApp.database.billDao().countSince(sid, Date(0)))

            val again = openReports(shop)
            again.expectAll(money("0"), "0")
            assertEquals("0", again.findViewById<TextView>(R.id.cell_grid_header_bills).text.toString())
        } finally {
            server.stop()
        }
    }

    @Test
    @Config(shadows = [PrinterSocket::class])
    fun aCashierSeesTheEmployeeMenuOnlyTheirOwnTakingsAndMayNotWipe() {
        val server = startServer()
        try {
            val shop = openNewShop()
            server.bill(server.boss(), 0, 0, listOf(0 to 30))
            server.bill(server.person("鲍勃", 4), 0, 0, listOf(0 to 40))
            // the boss's row becomes a cashier's (role 4) on the server; the app learns it from its shop sync, and
            // takes it up as the account screen does when the shop is picked
            val boss = server.rows("users").first { it["sid"].asInt == sid }
            boss.addProperty("role", 4)
            server.put("users", boss["uid"].asString, boss)
            var done = false
            ShopRepository.syncShops { _, _, _ -> done = true }
            assertTrue(waitUntil { done })
            ShopRepository.shops = CApp.database.shopDao().listShops()
            ShopRepository.loadActiveShop()
            assertEquals(4, ShopRepository.activeShop!!.role)

            val reports = openReports(shop)
            reports.expectAll("收银员交账", "耗卡汇总", "业绩", "提成")
            assertFalse(reports.texts(tall = true).contains("营业票据"))
            assertFalse(reports.texts(tall = true).contains("未消耗"))

            // the hand-over shows this cashier's own takings only
            reports.tap("收银员交账")
            val flow = next(com.dortabex.cashier.app.analysis.activity.FundFlowActivity::class.java)
            flow.expectAll("店长", "合计：" + money("30"))
            assertFalse(flow.texts(tall = true).contains("鲍勃"))
            // its print icon prints the cashier's slip, the amounts with the ￥ that GB2312 holds
            pairedPrinter("Printer001")
            flow.onOptionsItemSelected(RoboMenuItem(0))
            assertTrue(waitUntil { PrinterSocket.text().contains("现金：￥30.00") && PrinterSocket.text().contains("收款合计：￥30.00") })

            // 清空 is the boss's: the server refuses it and nothing is deleted
            reports.onOptionsItemSelected(RoboMenuItem(R.id.action_clean))
            dialog().ok()
            waitUntil(2000) { false } // the refusal comes back (shown as a toast)
            assertTrue(server.rows("bills").all { it["delete_at"].isJsonNull })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theDaysBillsListTodayAndThenThePickedDayAndOpenATicket() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val boss = server.boss()
            val ann = server.person("安娜", 3)
            val card = server.card(ann, "VIP卡", 3, money = 200)
            server.bill(boss, 0, 0, listOf(0 to 30), Date(System.currentTimeMillis() - 60_000))
            val cardBill = server.bill(boss, ann, 0, listOf(card to 50))
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 12) }
            server.bill(boss, ann, 2, listOf(2 to 88), yesterday.time)
            syncNow()

            openReports(shop).tap("营业票据")
            val bills = next(BillsActivity::class.java)
            // newest first, counted down; 💳 marks the bill paid by card
            bills.expectAll("2 ➤ 安娜", "\uD83D\uDCB3 " + money("50"), "1 ➤ 散客", money("30"))

            bills.findViewById<android.view.View>(R.id.bills_pick_btn).performClick()
            (dialog() as DatePickerDialog).apply { updateDate(yesterday[Calendar.YEAR], yesterday[Calendar.MONTH], yesterday[Calendar.DAY_OF_MONTH]) }.ok()
            bills.expectAll("1 ➤ 安娜", money("88"))
            assertFalse(bills.texts(tall = true).contains("1 ➤ 散客"))

            bills.findViewById<android.view.View>(R.id.bills_pick_btn).performClick()
            val now = Calendar.getInstance()
            (dialog() as DatePickerDialog).apply { updateDate(now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH]) }.ok()
            bills.tap("2 ➤ 安娜")
            assertEquals(cardBill, startedIntent(TicketActivity::class.java).getStringExtra("tid"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun unusedBalancesAndTheSalesRankingComeFromTheSyncedCardsAndPriceList() {
        val server = startServer()
        try {
            val shop = openShopSelling(ShopCate.Project)
            val ann = server.person("安娜", 3, arrears = 20)
            val bob = server.person("鲍勃", 3, arrears = 15.5)
            server.card(ann, "洗发10次", 1, times = 7)
            server.card(bob, "洗发10次", 1, times = 3)
            server.card(ann, "月卡", 7)
            server.card(ann, "VIP卡", 3, money = 200)
            server.card(bob, "VIP卡", 3, money = 50.5)
            server.card(bob, "会员价卡", 12, money = 100)
            server.card(ann, "积分卡", 9, integral = 30)
            server.commodity("剪发", 0, 4)
            server.commodity("烫发", 0, 9)
            server.commodity("洗发水", 2, 4)
            syncNow()
            walkInTicket(shop, "剪发").finish() // a sale: 剪发 counts 5
            backTo(shop)
            syncNow()

            val reports = openReports(shop)
            reports.tap("销售数量") // a row below the fold: tapped while the menu is the screen on top
            val ranking = next(SellStateActivity::class.java)
            ranking.expectAll("1 - 烫发", "9", "2 - 剪发", "5")
            ranking.findViewById<ViewPager>(R.id.sell_state_pager).currentItem = 2
            ranking.expectAll("1 - 洗发水", "4")

            reports.tap("未消耗")
            val balance = next(ShopBalanceActivity::class.java)
            balance.expectAll("次卡项目总次数", "10次", "有效时段卡", "1张", "折扣储值卡", money("250.5"), "会员价储值卡", money("100"),
                "返额储值卡", money("0"), "未还款", money("35.5"), "未兑换积分", "30")
        } finally {
            server.stop()
        }
    }
}
