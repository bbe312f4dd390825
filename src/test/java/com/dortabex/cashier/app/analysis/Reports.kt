package com.dortabex.cashier.app.analysis

import android.content.Intent
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.AnalysisActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.BroadcastHelper
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

private val app get() = RuntimeEnvironment.getApplication()
val sid get() = ShopRepository.activeShop!!.sid

private var seq = 70_000

/** Every row of a table, the deleted ones too. */
fun Server.rows(table: String): List<JsonObject> = table(table).entrySet().map { it.value.asJsonObject }

fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
    for ((k, v) in fields) when (v) {
        is Number -> addProperty(k, v)
        is Boolean -> addProperty(k, v)
        is JsonArray -> add(k, v)
        is JsonObject -> add(k, v)
        null -> add(k, com.google.gson.JsonNull.INSTANCE)
        else -> addProperty(k, v.toString())
    }
}

fun iso(d: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(d)

fun daysAgo(n: Int) = Date(System.currentTimeMillis() - n * 24L * 3600 * 1000)

/** The boss's user row, made when the shop was registered. */
fun Server.boss(): Int = rows("users").first { it["sid"].asInt == sid && it["role"].asInt == 1 }["uid"].asInt

/** A member (role 3) or staff member (2, 4, 5) of the shop, as the staff and member screens make them. */
fun Server.person(name: String, role: Int, sex: Int = 1, arrears: Number = 0): Int {
    val uid = ++seq
    put("users", "$uid", obj("uid" to uid, "sid" to sid, "role" to role, "sex" to sex, "privilege_data" to 0, "real_name" to name,
        "phone_number" to "1390000${uid % 10000}", "arrears" to arrears, "integral" to 0, "headimgurl" to "", "nickname" to name,
        "unionid" to "", "device_id" to "", "last_buy_time" to iso(Date())))
    return uid
}

/** A member's card, as checkout opens it. */
fun Server.card(uid: Int, name: String, type: Int, money: Number = 0, times: Int = 0, integral: Int = 0): Int {
    val mpid = ++seq
    put("member_pockets", "$mpid", obj("mpid" to mpid, "sid" to sid, "bid" to 0, "uid" to uid, "snid" to 0, "sell_type_id" to type,
        "card_name" to name, "frequency" to times, "frequency_balance" to times, "money_balance" to money, "integral" to integral,
        "discount" to 10, "expire_at" to "2099-01-01T00:00:00.000Z", "dc_pay_range" to "[]", "create_at" to iso(Date())))
    return mpid
}

/** A commodity of the price list with its sales count. */
fun Server.commodity(name: String, type: Int, volume: Int) {
    val snid = ++seq
    put("commodities", "$snid", obj("snid" to snid, "sid" to sid, "commodity" to name, "unit_price" to 10, "sell_type_id" to type,
        "frequency" to 0, "months" to 0, "volume" to volume, "discount" to 10, "dc_pay_range" to "[]", "nk" to name))
}

/**
 * A bill as checkout (POST bill) stores it: pays are (pay id or spent card's mpid) to fee; items (sell type, amount);
 * one performance row per serving employee, the takings shared equally.
 */
fun Server.bill(creator: Int, buyer: Int, sellType: Int, pays: List<Pair<Int, Number>>, at: Date = Date(),
                items: List<Pair<Int, Int>> = listOf(sellType to 1), employees: List<Int> = emptyList(), appointed: Boolean = false): String {
    val bid = ++seq
    val uuid = UUID.randomUUID().toString().replace("-", "")
    val card = pays.firstOrNull { it.first > 10 }?.first ?: 0
    val paid = pays.filter { it.first != 5 && it.first != 6 }.sumOf { it.second.toDouble() }
    val buyerName = rows("users").firstOrNull { it["uid"].asInt == buyer }?.get("real_name")?.asString ?: "散客"
    put("bills", uuid, obj("uuid" to uuid, "bid" to bid, "sid" to sid, "buyer_uid" to buyer, "creator_uid" to creator,
        "member_card_id" to card, "mpid" to card, "sell_type_id" to sellType, "pay_fees" to paid, "arrears" to 0, "repayment_bid" to 0,
        "discount" to 10, "integral" to 0, "cash_back" to 0, "mark" to "", "create_at" to iso(at),
        "member" to obj("uid" to buyer, "real_name" to buyerName, "sex" to 0),
        "creator" to obj("uid" to creator),
        "items" to JsonArray().apply { items.forEach { (t, n) -> add(obj("sell_type_id" to t, "amount" to n, "commodity" to "剪发", "unit_price" to 10)) } },
        "pays" to JsonArray().apply { pays.forEach { (id, fee) -> add(obj("id" to id, "fee" to fee, "typeName" to "", "limit" to 0)) } },
        "employees" to JsonArray().apply { employees.forEach { add(obj("uid" to it, "is_appoint" to appointed)) } }))
    for (e in employees) {
        val bpid = ++seq
        put("bill_performances", "$bpid", obj("bpid" to bpid, "bid" to bid, "sid" to sid, "buyer_uid" to buyer, "employee_uid" to e,
            "member_card_id" to card, "pay_fees" to paid, "performance" to paid / employees.size, "commission" to paid / 10,
            "is_appoint" to appointed, "mark" to "", "create_at" to iso(at)))
    }
    return uuid
}

/** Runs the sync that the home screen starts (SyncService) until the app holds the server's rows. */
fun syncNow() {
    var intent: Intent? = null
    assertTrue("no sync started", waitUntil {
        generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == SyncService::class.java.name }
            ?.also { intent = it } != null
    })
    var done = false
    val receiver = android.content.ContextWrapper(app)
    BroadcastHelper.instance.registerReceiver(receiver, BroadcastHelper.BroadcastActions.syncShopDataCompleteAction) { done = true }
    Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
    assertTrue("sync did not finish", waitUntil(20_000) { done })
    BroadcastHelper.instance.unregisterReceiver(receiver)
}

/** Store tab → 报表: the report menu. */
fun openReports(shop: ShopActivity): AnalysisActivity {
    shop.openTab(R.id.shop_nav_shop)
    shop.tap("报表")
    return next(AnalysisActivity::class.java)
}

/**
 * A bill made through the app's checkout path (POST bill, the body app.buy.bill.Bill builds), stored by the server's
 * checkout; its uuid.
 */
fun checkout(buyer: Int, buyerName: String, pays: List<Pair<Int, Number>>, sellType: Int = 0): String {
    val body = org.json.JSONObject(mapOf(
        "bid" to 0, "pay_fees" to pays.sumOf { it.second.toDouble() }, "cash_back" to 0.0, "discount" to 10f, "integral" to 0,
        "repayment_bid" to 0,
        "shop" to mapOf("sid" to sid, "shopname" to ShopRepository.activeShop!!.shopName),
        "member" to mapOf("phone_number" to "", "real_name" to buyerName, "uid" to buyer, "unionid" to "", "sex" to 0),
        "creator" to mapOf("real_name" to "", "uid" to 0, "unionid" to ""),
        "employees" to listOf<Any>(),
        "items" to listOf(mapOf("amount" to 1, "commodity" to "剪发", "frequency" to 0, "sell_type_id" to sellType, "sid" to sid,
            "snid" to 0, "unit_price" to pays.sumOf { it.second.toDouble() }, "frequency_limit" to 0, "discount" to 10.0, "months" to 0,
            "integral" to 0)),
        "pays" to pays.map { (id, fee) -> mapOf("id" to id, "fee" to fee.toDouble(), "typeName" to "", "limit" to 0.0) }))
    var uuid: String? = null
    com.dortabex.cashier.utils.ApiClient.instance.post("bill", body) { code, msg, data ->
        assertTrue(msg, code == 0)
        uuid = (data as org.json.JSONObject).getString("uuid")
    }
    assertTrue("no bill", waitUntil { uuid != null })
    return uuid!!
}
