package com.dortabex.cashier.app.manage

import cashier.server.Server
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.BillPerformanceSync
import com.fenbenor.data.BillSync
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.MemberCardSync
import com.fenbenor.data.UserSync
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The other version's data layer (com.dortabex.cashier.data) over what the sync brings from the server:
 * the card lists the balance and checkout screens read, the owing bills and a cashier's day, and a
 * bill's performance and remark sent back (job 42's other screen, and the screens of jobs 61/65 that
 * read these stores).
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DataLayerTest {
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
    private fun inDays(days: Int): String = iso.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.time)

    private fun row(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        pairs.forEach { (k, v) -> if (v is Number) addProperty(k, v) else if (v is Boolean) addProperty(k, v) else addProperty(k, v.toString()) }
    }

    private fun member(server: Server, sid: Int, uid: Int, name: String, arrears: Double = 0.0) =
        server.put("users", "$uid", row("uid" to uid, "sid" to sid, "role" to 3, "sex" to 0, "privilege_data" to 0,
            "real_name" to name, "phone_number" to "1390000$uid", "arrears" to arrears, "integral" to 0))

    private fun pocket(server: Server, sid: Int, mpid: Int, uid: Int, type: Int, name: String, frequency: Int = 0, left: Int = 0,
                       money: Double = 0.0, integral: Int = 0, expireDays: Int = 30, range: String = "{}") =
        server.put("member_pockets", "$mpid", row("mpid" to mpid, "sid" to sid, "bid" to 0, "uid" to uid, "sell_type_id" to type,
            "card_name" to name, "frequency" to frequency, "frequency_balance" to left, "money_balance" to money,
            "integral" to integral, "discount" to 0.0, "expire_at" to inDays(expireDays), "dc_pay_range" to range))

    private fun bill(server: Server, sid: Int, bid: Int, buyer: Int, creator: Int, fees: Double, arrears: Double = 0.0, card: Int = 0) =
        server.put("bills", "u-$bid", row("bid" to bid, "uuid" to "u-$bid", "sid" to sid, "buyer_uid" to buyer,
            "creator_uid" to creator, "member_card_id" to card, "sell_type_id" to 0, "pay_fees" to fees, "arrears" to arrears,
            "repayment_bid" to 0, "mark" to "", "create_at" to inDays(0)))

    /** What SyncService does for a shop: the server's rows reach the local tables. */
    private fun sync(sid: Int) {
        val left = AtomicInteger(5)
        UserSync.syncUsers(sid) { _, _, _ -> left.decrementAndGet() }
        CommoditySync.fetchCommodities(sid) { _, _, _ -> left.decrementAndGet() }
        MemberCardSync.syncPockets(sid) { _, _, _ -> left.decrementAndGet() }
        BillSync.sync(sid) { _, _, _ -> left.decrementAndGet() }
        BillPerformanceSync.fetchBillPerformances(sid) { _, _, _ -> left.decrementAndGet() }
        assertTrue(waitUntil { left.get() == 0 })
    }

    private fun boss(server: Server) = server.rows("users") { it["role"].asInt == 1 }.single()

    @Test
    fun aShopsCardsAreListedByWhatIsLeftOnThem() {
        val server = startServer()
        try {
            openNewShop()
            val sid = boss(server)["sid"].asInt
            member(server, sid, 9001, "张三")
            server.put("commodities", "9101", row("snid" to 9101, "sid" to sid, "commodity" to "洗剪吹", "sell_type_id" to 0,
                "unit_price" to 38.0, "frequency" to 0, "volume" to 0, "discount" to 0.0, "months" to 0, "dc_pay_range" to "{}", "nk" to "xjc"))
            server.put("commodities", "9102", row("snid" to 9102, "sid" to sid, "commodity" to "金卡", "sell_type_id" to 3,
                "unit_price" to 500.0, "frequency" to 0, "volume" to 0, "discount" to 0.0, "months" to 12, "dc_pay_range" to "{}", "nk" to "jk"))
            pocket(server, sid, 9201, 9001, 1, "洗头", frequency = 10, left = 4)
            pocket(server, sid, 9202, 9001, 1, "用完的次卡", frequency = 10, left = 0)
            pocket(server, sid, 9203, 9001, 1, "过期的次卡", frequency = 10, left = 3, expireDays = -1)
            pocket(server, sid, 9204, 9001, 3, "金卡", money = 150.0, range = "{\"9101\":[8,1]}")
            pocket(server, sid, 9205, 9001, 3, "空卡", money = 0.0)
            pocket(server, sid, 9206, 9001, 9, "积分", integral = 30, expireDays = -100)
            sync(sid)

            val store = CApp.instance.cardStore()
            // counting cards: only those with uses left and not expired; count() is what is left, count what was sold
            val counting = store.find(sid)
            assertEquals(listOf(9201), counting.map { it.id })
            assertEquals(4, counting.single().count())
            assertEquals(10, counting.single().count)
            assertEquals(listOf(9201), CApp.db().cardDao().countingCards(sid).map { it.id })
            // stored-value cards: money left; they pay only for the sell types of the commodities in their range
            val discount = store.ofType(sid, 3).single()
            assertEquals(9204, discount.id)
            assertEquals(0, discount.balance().compareTo(BigDecimal("150")))
            assertEquals(listOf(0), discount.typeCodes())
            // points do not expire; the card's holder is the member the lists head its rows with
            assertEquals(30, store.points(sid).sumOf { it.points() })
            assertEquals("张三", CApp.db().shopAccounts()[discount.shopId]!!.name)
            // a card of the store is the synced row itself: the card DAO deletes it
            CApp.db().cardDao().delete(discount)
            assertTrue(store.ofType(sid, 3).isEmpty())
            // card templates are the synced commodities of that type
            val template = CApp.db().cardRecords().query(sid, 3, "").single()
            assertEquals(listOf("金卡", "12", "9102"), listOf(template.name(), "${template.months()}", "${template.id()}"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun owingBillsComeLargestFirstAndACashiersDayIsSplitByCard() {
        val server = startServer()
        try {
            openNewShop()
            val me = boss(server)
            val sid = me["sid"].asInt
            member(server, sid, 9001, "张三", arrears = 30.0)
            member(server, sid, 9002, "李四", arrears = 80.0)
            bill(server, sid, 9300, 9001, me["uid"].asInt, 5.0)
            server.table("bills").getAsJsonObject("u-9300").remove("mark") // a row the app cannot read: the rows after it are still saved
            bill(server, sid, 9301, 9001, me["uid"].asInt, 70.0, arrears = 30.0)
            bill(server, sid, 9302, 9002, me["uid"].asInt, 20.0, arrears = 80.0)
            bill(server, sid, 9303, 9001, me["uid"].asInt, 50.0, card = 9204)
            bill(server, sid, 9304, 9001, 4242, 10.0) // another cashier's
            sync(sid)

            val owing = CApp.instance.bills().list(sid)
            assertEquals(listOf(9302, 9301), owing.map { it.id })
            assertEquals(listOf(80.0, 30.0), owing.map { it.amount().toDouble() })
            assertEquals(listOf(9002, 9001), owing.map { it.shopId() })
            // the 未还款 total the balance screen shows is what those bills still owe
            assertEquals(110.0, CApp.instance.shopAccounts().list(sid).sumOf { it.amount() }.toDouble(), 0.0)

            val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.time
            val bills = CApp.db().bills()
            assertEquals(setOf(9301, 9302, 9303), bills.opened(sid, me["uid"].asInt, today).map { it.id }.toSet())
            assertEquals(setOf(9301, 9302), bills.collected(sid, me["uid"].asInt, today).map { it.id }.toSet())
            val card = bills.cardConsumed(sid, me["uid"].asInt, today).single()
            assertEquals(listOf(9303, 50), listOf(card.id, card.cardAmount.toInt()))
            assertEquals("u-9303", card.ticketId)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPerformanceAndARemarkAreSentToTheServerAndTheBillLeavesTheToDoList() {
        val server = startServer()
        try {
            openNewShop()
            val me = boss(server)
            val sid = me["sid"].asInt
            bill(server, sid, 9401, 0, me["uid"].asInt, 100.0)
            server.put("bill_performances", "9501", row("bpid" to 9501, "bid" to 9401, "sid" to sid, "buyer_uid" to 0,
                "employee_uid" to me["uid"].asInt, "member_card_id" to 0, "pay_fees" to 100.0, "performance" to 100.0,
                "commission" to 0.0, "is_appoint" to true, "create_at" to inDays(0)))
            sync(sid)
            val weekAgo = Date(System.currentTimeMillis() - 7 * 86_400_000L)
            val store = CApp.db().bills()
            assertEquals(listOf(9401), store.unprocessed(sid, me["uid"].asInt, weekAgo).map { it.id })

            val p = CApp.db().performances().ofBill(9401).single()
            assertTrue(p.designated)
            // a negative amount is refused by the server and nothing changes
            p.commission = BigDecimal("-1")
            val refused = AtomicReference<Boolean>()
            p.submit { refused.set(it) }
            assertTrue(waitUntil { refused.get() != null })
            assertFalse(refused.get())
            assertEquals(0.0, server.rows("bill_performances").single()["commission"].asDouble, 0.0)

            p.commission = BigDecimal("12.5")
            val sent = AtomicReference<Boolean>()
            p.submit { sent.set(it) }
            assertTrue(waitUntil { sent.get() != null })
            assertTrue(sent.get())
            assertEquals(12.5, server.rows("bill_performances").single()["commission"].asDouble, 0.0)
            CApp.db().performances().replace(p)
            assertEquals(12.5, CApp.db().performances().ofBill(9401).single().commission.toDouble(), 0.0)

            val bill = store[9401]!!
            bill.remark = "王师傅剪的"
            val synced = AtomicReference<Boolean>()
            bill.sync { synced.set(it) }
            assertTrue(waitUntil { synced.get() != null })
            assertTrue(synced.get())
            assertEquals("王师傅剪的", server.rows("bills").single()["mark"].asString)
            bill.processed = true
            store.put(bill)
            assertTrue(store.unprocessed(sid, me["uid"].asInt, weekAgo).isEmpty())
            assertEquals(listOf("王师傅剪的"), store.processed(sid, weekAgo).map { it.remark })
        } finally {
            server.stop()
        }
    }
}
