package com.dortabex.cashier.app.analysis

import com.dortabex.cashier.app.analysis.activity.MemberSateActivity
import com.dortabex.cashier.app.analysis.activity.MemberSateListActivity
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.expectAll
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.syncNow
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.extension.toMoneyString
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.math.BigDecimal
import java.text.SimpleDateFormat

private fun money(v: String) = BigDecimal(v).toMoneyString()

/** Jobs 67 and 68: members ranked by spending, and one member's bills. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MembersTest {

    @Test
    fun membersAreRankedBySpendingAndAMemberOpensToTheirBills() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val boss = server.boss()
            val ann = server.person("安娜", 3, sex = 2)
            val bob = server.person("鲍勃", 3, sex = 1)
            server.bill(boss, bob, 0, listOf(0 to 80))
            val old = daysAgo(40)
            server.bill(boss, ann, 0, listOf(0 to 100), old)
            val last = server.bill(boss, ann, 2, listOf(2 to 50))
            server.bill(boss, 0, 0, listOf(0 to 500)) // walk-in customers are no members
            repeat(60) { server.bill(boss, server.person("会员$it", 3), 0, listOf(0 to 10)) } // 62 members bought: three pages of 30
            syncNow()

            openReports(shop).tap("会员消费")
            val ranking = next(MemberSateActivity::class.java)
            ranking.expectAll("1 - 安娜", money("150"), "2 - 鲍勃", money("80"))
            assertFalse(ranking.texts(tall = true).any { it.contains("散客") })
            val more = ranking.findViewById<SmartRefreshLayout>(com.dortabex.cashier.R.id.member_state_refresh)
            assertTrue(waitUntil { more.autoLoadMore(); ranking.texts(tall = true).any { it.startsWith("62 - ") } }) // pulled up twice: the third page

            ranking.tap("1 - 安娜")
            val bills = next(MemberSateListActivity::class.java)
            val today = SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())
            bills.expectAll(today, money("50"), SimpleDateFormat("yyyy-MM-dd").format(old), money("100"))
            assertFalse(bills.texts(tall = true).contains(money("80")))
            bills.tap(today)
            assertEquals(last, startedIntent(TicketActivity::class.java).getStringExtra("tid"))
        } finally {
            server.stop()
        }
    }
}
