package com.dortabex.cashier.app.analysis

import com.dortabex.cashier.app.analysis.activity.VOBListActivity
import com.dortabex.cashier.app.analysis.activity.vob.VolumeOfBusinessActivity
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.expectAll
import com.dortabex.cashier.testing.start
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.util.Calendar

/** Job 62: a month's turnover by day, and one day's bills. Nothing in the app opens the month screen, so the test starts it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class TurnoverTest {

    @Test
    fun theMonthListsEachDaysTakingsAndADayOpensToItsBills() {
        val server = startServer()
        try {
            openNewShop()
            val boss = server.boss()
            val ann = server.person("安娜", 3)
            val vip = server.card(ann, "VIP卡", 3, money = 500)
            server.bill(boss, 0, 0, listOf(0 to 30))
            val cardBill = server.bill(boss, ann, 0, listOf(vip to 50))
            val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1); set(Calendar.HOUR_OF_DAY, 12) }
            server.bill(boss, ann, 0, listOf(0 to 70), lastMonth.time)

            val month = start(VolumeOfBusinessActivity::class.java)
            month.expectAll("今日", 30.0.formatMoney(), "耗卡${50.0.formatMoney()}，开单2笔")
            assertTrue(month.texts(tall = true).none { it.contains(70.0.formatMoney()) })

            month.tap(30.0.formatMoney(), nth = 1) // the day's row (the header shows the month's total first)
            val day = next(VOBListActivity::class.java)
            day.expectAll("2单", "现金业绩：${30.0.formatMoney()}", "划卡业绩：${50.0.formatMoney()}")
            // the card bill's row shows what the card paid
            day.window.decorView.views().filterIsInstance<android.widget.TextView>().first { it.text.contains("\uD83D\uDCB3-" + 50.0.formatMoney()) }.tap()
            assertEquals(cardBill, startedIntent(TicketActivity::class.java).getStringExtra("tid"))
        } finally {
            server.stop()
        }
    }
}
