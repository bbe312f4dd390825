package com.dortabex.cashier.app.manage

import android.view.View
import cashier.server.Server
import com.dortabex.cashier.app.manage.bill_check.BillDetailActivity
import com.dortabex.cashier.app.manage.bill_check.CCListSubActivity
import com.dortabex.cashier.app.manage.bill_check.CashierCheckActivity
import com.dortabex.cashier.app.manage.bill_check.EDCCListSubActivity
import com.dortabex.cashier.app.manage.bill_check.ExpendDebitCardCheckActivity
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.layOut
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.waitUntil
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** Job 43: the boss reconciles a cashier's takings (收款核对) and card use (耗卡核对) bill by bill. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class CashierCheckTest {
    /** Cashier 小王 (uid 8001) of the boss's new shop, and bills he took today, as the checkout stores them: bid to pays (pay id or card id, fee). */
    private fun seed(server: Server, bills: Map<Int, List<Pair<Int, Double>>>, items: (Int) -> JsonArray = { JsonArray() }) {
        val sid = server.rows("users") { it["role"].asInt == 1 }.single()["sid"].asInt
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        server.put("users", "8001", JsonObject().apply {
            addProperty("uid", 8001); addProperty("sid", sid); addProperty("role", 2); addProperty("real_name", "小王")
        })
        for ((bid, pays) in bills) server.put("bills", "u-$bid", JsonObject().apply {
            addProperty("bid", bid); addProperty("uuid", "u-$bid"); addProperty("sid", sid); addProperty("buyer_uid", 0)
            addProperty("creator_uid", 8001); addProperty("pay_fees", pays.sumOf { it.second }); addProperty("create_at", now)
            add("pays", JsonArray().apply { pays.forEach { (id, fee) -> add(JsonObject().apply { addProperty("id", id); addProperty("fee", fee) }) } })
            add("items", items(bid))
        })
    }

    @Test
    fun theBossChecksACashiersBillAndTheListShowsItChecked() {
        val server = startServer()
        try {
            openNewShop()
            seed(server, mapOf(8101 to listOf(0 to 30.0), 8102 to listOf(0 to 20.0, 3 to 45.0)))
            // nothing in the app opens the screen: started by its own intent
            val check = Robolectric.buildActivity(CashierCheckActivity::class.java).setup().get()
            check.expect("¥45.00")
            assertEquals(listOf("现金", "¥50.00", "支付宝", "¥45.00"), check.texts().filter { it == "现金" || it == "支付宝" || it.startsWith("¥") })
            check.tap("现金")
            dialogSaying("小王").tap("小王  ¥50.00")
            val shown = nextController(CCListSubActivity::class.java)
            assertTrue(waitUntil { shown.get().texts().count { it == "未核对" } == 2 })
            shown.get().tap("¥30.00")
            val detail = next(BillDetailActivity::class.java)
            detail.expect("未核对")
            // the list is made again (the phone turned) while the bill is open: the result reaches the new list
            val request = shadowOf(shown.get()).nextStartedActivityForResult.requestCode
            val list = shown.recreate().get()
            assertTrue(waitUntil { list.layOut(); list.texts().count { it == "未核对" } == 2 })
            detail.tap("完成核对")
            assertTrue(waitUntil { server.rows("bills") { it["bid"].asInt == 8101 }.single()["check_at"]?.isJsonNull == false })
            assertTrue(server.rows("bills") { it["bid"].asInt == 8102 }.single()["check_at"] == null)
            assertTrue(waitUntil { detail.isFinishing })
            shadowOf(list).callOnActivityResult(request, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
            assertTrue(waitUntil { list.layOut(); list.texts().count { it == "未核对" } == 1 })

            // the list as the server gives it again: a checked bill opens with nothing left to check
            val again = Robolectric.buildActivity(CCListSubActivity::class.java, list.intent).setup().get()
            assertTrue(waitUntil { again.texts().count { it == "未核对" } == 1 })
            again.tap("¥30.00")
            val checked = next(BillDetailActivity::class.java)
            checked.expect("已核对")
            assertEquals(View.GONE, checked.findViewById<View>(com.dortabex.cashier.R.id.recycler_button_button).visibility)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theCardUseCheckListsEachCashiersCardUsesAndTheirBills() {
        val server = startServer()
        try {
            openNewShop()
            // a member's 折扣储值卡 (mpid 9001) paid 80 of one bill; another bill used a 划次卡 once
            server.put("member_pockets", "9001", JsonObject().apply { addProperty("mpid", 9001); addProperty("sell_type_id", 3) })
            val use = JsonArray().apply { add(JsonObject().apply { addProperty("commodity", "洗剪吹"); addProperty("sell_type_id", 6); addProperty("amount", 1) }) }
            seed(server, mapOf(8201 to listOf(9001 to 80.0), 8202 to emptyList())) { if (it == 8202) use else JsonArray() }
            val check = Robolectric.buildActivity(ExpendDebitCardCheckActivity::class.java).setup().get()
            check.expect("1次")
            check.tap("折扣储值卡")
            dialogSaying("小王").tap("小王  ¥80.00")
            val list = next(EDCCListSubActivity::class.java)
            assertTrue(waitUntil { list.layOut(); list.texts().count { it == "未核对" } == 1 })
            assertTrue(list.texts().toString(), list.texts().any { "操作员：小王" in it && "单数：1单" in it && "耗卡：¥80.00" in it })
            list.expect("¥80.00")
        } finally {
            server.stop()
        }
    }
}
