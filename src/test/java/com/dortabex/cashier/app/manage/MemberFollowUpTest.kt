package com.dortabex.cashier.app.manage

import com.dortabex.cashier.app.manage.member_follow_up.MFUDetailActivity
import com.dortabex.cashier.app.manage.member_follow_up.MemberFollowUpActivity
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.views
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.BillPerformanceSync
import com.fenbenor.data.BillSync
import com.fenbenor.data.UserSync
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger

/**
 * Job 36 (built, not opened: nothing in the app starts the follow-up screen): members are sorted by their
 * last visit, and a member's page charts the year's visits and who served them (GET analysis/member/follow_up).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class MemberFollowUpTest {
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun monthsAgo(n: Int) = iso.format(Calendar.getInstance().apply { add(Calendar.MONTH, -n) }.time)

    private fun row(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (k, v) -> if (v is Number) addProperty(k, v) else if (v is Boolean) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    @Test
    fun aMemberWhoStoppedComingIsFollowedUpWithTheirYearOfVisits() {
        val server = startServer()
        try {
            openNewShop()
            val boss = server.rows("users") { it["role"].asInt == 1 }.single()
            val sid = boss["sid"].asInt
            fun user(uid: Int, role: Int, name: String, lastBuy: String) = server.put("users", "$uid", row("uid" to uid, "sid" to sid,
                "role" to role, "sex" to 0, "privilege_data" to 0, "real_name" to name, "phone_number" to "1390000$uid",
                "arrears" to 0, "integral" to 0, "last_buy_time" to lastBuy))
            user(9001, 3, "张三", monthsAgo(5))
            user(9002, 3, "李四", monthsAgo(0))
            user(9003, 2, "小王", monthsAgo(0))
            server.put("bills", "u-9301", row("bid" to 9301, "uuid" to "u-9301", "sid" to sid, "buyer_uid" to 9001,
                "creator_uid" to boss["uid"].asInt, "member_card_id" to 0, "sell_type_id" to 0, "pay_fees" to 60.0, "arrears" to 0,
                "repayment_bid" to 0, "mark" to "", "create_at" to monthsAgo(5)))
            server.put("bill_performances", "9501", row("bpid" to 9501, "bid" to 9301, "sid" to sid, "buyer_uid" to 9001,
                "employee_uid" to 9003, "member_card_id" to 0, "pay_fees" to 60.0, "performance" to 60.0, "commission" to 0.0,
                "is_appoint" to false, "create_at" to monthsAgo(5)))
            val left = AtomicInteger(3)
            UserSync.syncUsers(sid) { _, _, _ -> left.decrementAndGet() }
            BillSync.sync(sid) { _, _, _ -> left.decrementAndGet() }
            BillPerformanceSync.fetchBillPerformances(sid) { _, _, _ -> left.decrementAndGet() }
            assertTrue(waitUntil { left.get() == 0 })

            val followUp = Robolectric.buildActivity(MemberFollowUpActivity::class.java).setup().get()
            // the first tab, 适宜回访, holds who last came 3 to 12 months ago; the recent buyer is on the next tab
            followUp.expect("张三", prefix = true)
            assertTrue(followUp.texts().none { it.startsWith("李四") })
            followUp.tap("张三", prefix = true)
            val detail = next(MFUDetailActivity::class.java)
            assertTrue(waitUntil { "近一年内的员工服务" in detail.texts() })
            val views = detail.window.decorView.views()
            val line = views.filterIsInstance<LineChart>().single().data.getDataSetByIndex(0)
            assertEquals(12, line.entryCount)
            assertEquals(1f, line.getEntryForIndex(6).y) // five months back: the seventh of the twelve months
            assertEquals(1f, line.values.sumOf { it.y.toDouble() }.toFloat())
            val pie = views.filterIsInstance<PieChart>().single().data.dataSet
            assertEquals(listOf("小王" to 1f), pie.values.map { it.label to it.value })

            detail.tap("短信回访") // the SMS is written to the member
            assertEquals("sms:13900009001", shadowOf(detail).nextStartedActivity.data.toString())
        } finally {
            server.stop()
        }
    }
}
