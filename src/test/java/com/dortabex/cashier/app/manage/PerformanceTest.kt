package com.dortabex.cashier.app.manage

import android.widget.RadioButton
import app.shop.menu.state.BillStore
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.BillPerformanceBookActivity
import com.dortabex.cashier.app.manage.activity.DistributionActivity
import com.dortabex.cashier.app.manage.activity.EmployeeListActivity
import com.dortabex.cashier.app.manage.activity.EmployeeRecordActivity
import com.dortabex.cashier.app.shop.activity.CommissionToSetListActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.views
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.syncNow
import com.fenbenor.extension.toMoneyString
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 27 and 42: a bill's performance and commission are set, and show in the employee's monthly book. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp") // a tall screen: the long forms show every row
class PerformanceTest {
    /** A bill of 125, 100 after its discount, that the boss made today, served by employee 小王, as the checkout leaves it on the server. */
    private fun seedBill(server: Server): Int {
        val boss = server.rows("users") { it["role"].asInt == 1 }.single()
        val sid = boss["sid"].asInt
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val emp = JsonObject().apply {
            addProperty("uid", 8001); addProperty("sid", sid); addProperty("role", 2); addProperty("sex", 0)
            addProperty("privilege_data", 0); addProperty("real_name", "小王"); addProperty("phone_number", "0")
            addProperty("arrears", 0); addProperty("integral", 0)
        }
        server.put("users", "8001", emp)
        val bill = JsonObject().apply {
            addProperty("bid", 8100); addProperty("uuid", "u-8100"); addProperty("sid", sid); addProperty("buyer_uid", 0)
            addProperty("creator_uid", boss["uid"].asInt); addProperty("member_card_id", 0); addProperty("sell_type_id", 0)
            addProperty("pay_fees", 100.0); addProperty("discount", 8.0); addProperty("arrears", 0); addProperty("repayment_bid", 0)
            add("items", JsonArray().apply { add(JsonObject().apply { addProperty("commodity", "剪发"); addProperty("sell_type_id", 0); addProperty("amount", 1); addProperty("unit_price", 125.0) }) })
            addProperty("mark", ""); addProperty("create_at", now)
        }
        server.put("bills", "u-8100", bill)
        val bp = JsonObject().apply {
            addProperty("bpid", 8200); addProperty("bid", 8100); addProperty("sid", sid); addProperty("buyer_uid", 0)
            addProperty("employee_uid", 8001); addProperty("member_card_id", 0); addProperty("pay_fees", 100.0)
            addProperty("performance", 100.0); addProperty("commission", 0.0); addProperty("is_appoint", false); addProperty("create_at", now)
        }
        server.put("bill_performances", "8200", bp)
        syncNow()
        return sid
    }

    @Test
    fun aCommissionIsSetOnABillWhichLeavesTheToDoList() {
        val server = startServer()
        try {
            val shop = openNewShop()
            seedBill(server)
            shop.openTab(R.id.shop_nav_index)
            shop.openTab(R.id.shop_nav_manage)
            shop.tap("设置业绩与提成")
            val todo = nextController(CommissionToSetListActivity::class.java)
            todo.get().tap("散客")
            // the bill comes while the screen is not yet in front: it shows once the screen is
            val opening = Robolectric.buildActivity(DistributionActivity::class.java, startedIntent(DistributionActivity::class.java)).create()
            assertTrue(waitUntil { BillStore.performances.isNotEmpty() })
            val set = opening.start().resume().visible().get()
            assertTrue(waitUntil { "小王" in set.texts() })
            assertTrue(BigDecimal(125).toMoneyString() in set.texts()) // 应收金额: the bill's items before the discount
            (set.window.decorView.views().first { it.id == R.id.row_set_comm_custom } as RadioButton).performClick()
            dialog().answer("10")
            set.type("填写备注", "王师傅剪的")
            set.tap("保存")
            assertTrue(waitUntil { set.isFinishing })
            assertEquals(10.0, server.rows("bill_performances").single()["commission"].asDouble, 0.0)
            assertEquals("王师傅剪的", server.rows("bills").single()["mark"].asString)

            todo.pause().resume()
            assertTrue(waitUntil { "散客" !in todo.get().texts() })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theEmployeesMonthlyBookShowsTheBillAndItsCommission() {
        val server = startServer()
        try {
            val shop = openNewShop()
            seedBill(server)
            server.rows("bill_performances").single().addProperty("commission", 12.5)
            server.put("bill_performances", "8200", server.rows("bill_performances").single())
            syncNow()
            shop.openTab(R.id.shop_nav_manage)
            shop.tap("员工")
            next(EmployeeListActivity::class.java).tap("小王")
            val record = next(EmployeeRecordActivity::class.java)
            record.tap("本月业绩与提成")
            val book = next(BillPerformanceBookActivity::class.java)
            assertTrue(waitUntil { book.texts().any { it.contains("12.5") } })
        } finally {
            server.stop()
        }
    }
}
