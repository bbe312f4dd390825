package com.dortabex.cashier.app.cashier

import cashier.server.Server
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue

/** A new shop with the given sale categories switched on, as the price list's switch does (PUT shop). */
fun openShopSelling(vararg cates: ShopCate): ShopActivity {
    val home = openNewShop()
    for (cate in cates) {
        var done = false
        ShopMenu.currentMenu = ShopMenu.MenuItem(cate, cate.displayName, "", 0)
        ShopMenu.syncMenuModel { _, _ -> done = true }
        assertTrue(waitUntil { done })
    }
    return home
}

val sid get() = ShopRepository.activeShop!!.sid

private fun Server.row(table: String, id: Int, vararg fields: Pair<String, Any>): Int {
    put(table, "$id", JsonObject().apply {
        for ((k, v) in fields) when (v) {
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            else -> addProperty(k, v.toString())
        }
    })
    return id
}

private var seq = 90_000

/** Rows that other screens of the app make (price list, members, staff, gifts), put on the server for the app to sync. */
fun Server.commodity(name: String, price: Number, type: ShopCate, frequency: Int = 0, months: Int = 0, discount: Number = 10) =
    row("commodities", ++seq, "snid" to seq, "sid" to sid, "commodity" to name, "unit_price" to price, "sell_type_id" to type.raw,
        "frequency" to frequency, "months" to months, "volume" to 0, "discount" to discount, "dc_pay_range" to "[]", "nk" to name)

fun Server.person(name: String, phone: String, role: Int, arrears: Number = 0) =
    row("users", ++seq, "uid" to seq, "sid" to sid, "role" to role, "sex" to 2, "privilege_data" to 0, "real_name" to name,
        "phone_number" to phone, "arrears" to arrears, "integral" to 0, "nk" to name, "last_buy_time" to "2026-01-01T00:00:00.000Z")

fun Server.card(uid: Int, name: String, type: ShopCate, money: Number = 0, times: Int = 0, integral: Int = 0,
                expire: String = "2099-01-01T00:00:00.000Z", payRange: String = "[]") =
    row("member_pockets", ++seq, "mpid" to seq, "sid" to sid, "bid" to 0, "uid" to uid, "sell_type_id" to type.raw, "card_name" to name,
        "frequency" to times, "frequency_balance" to times, "money_balance" to money, "integral" to integral, "discount" to 10,
        "expire_at" to expire, "dc_pay_range" to payRange)

/** A bill of the member that left arrears, as an earlier checkout stored it. */
fun Server.owingBill(uid: Int, arrears: Number): Int {
    val bid = ++seq
    row("bills", bid, "uuid" to "$bid", "bid" to bid, "sid" to sid, "buyer_uid" to uid, "creator_uid" to 0, "member_card_id" to 0,
        "sell_type_id" to 2, "pay_fees" to 0, "arrears" to arrears, "repayment_bid" to 0, "mark" to "", "create_at" to "2026-12-01T10:00:00.000Z")
    return bid
}

fun Server.gift(title: String, points: Int) =
    row("integral_gifts", ++seq, "ifid" to seq, "sid" to sid, "title" to title, "integral" to points, "intro" to "", "img" to "", "imgs" to "[]")

fun Server.bills(): List<JsonObject> = table("bills").entrySet().map { it.value.asJsonObject }.filter { it["delete_at"].isJsonNull }

fun Server.pocket(mpid: Int): JsonObject = table("member_pockets").getAsJsonObject("$mpid")

/** Home → 散客 card → 项目 → the item → 下一步 twice → 现金 → 出票: the new ticket of a walk-in sale. */
fun walkInTicket(home: ShopActivity, item: String): com.dortabex.cashier.app.cashier.activity.TicketActivity {
    home.tap("散客")
    next(com.dortabex.cashier.app.cashier.activity.ChooseBuyTypeActivity::class.java).tap("项目")
    val buy = next(com.dortabex.cashier.app.cashier.activity.BuyActivity::class.java)
    buy.tap(item)
    buy.tap(com.dortabex.cashier.R.id.buy_next_btn)
    next(com.dortabex.cashier.app.cashier.activity.DiscountActivity::class.java).tap(com.dortabex.cashier.R.id.discount_next_btn)
    val pay = next(com.dortabex.cashier.app.cashier.activity.SettlementActivity::class.java)
    pay.tap("现金")
    pay.tap(com.dortabex.cashier.R.id.settlement_next_btn)
    return next(com.dortabex.cashier.app.cashier.activity.TicketActivity::class.java)
}

/** Home → search bar → the member's card: the member's record (or repayment, when the member owes). */
fun openMember(home: ShopActivity, name: String) {
    home.tap(com.dortabex.cashier.R.id.cell_ts_tip)
    next(com.dortabex.cashier.app.cashier.activity.PickMemberActivity::class.java).tap(name, prefix = true)
}
