package com.dortabex.cashier.app.manage

import android.content.Intent
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.app.manage.activity.DebitCardPickerActivity
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import android.widget.EditText
import android.view.View
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddCommodityActivity
import com.dortabex.cashier.app.manage.activity.CommoditysActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.app.shop.activity.ShopMenuInfoActivity
import com.dortabex.cashier.app.shop.activity.ShopPriceListActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// What the management tests look for besides the screens (testing/Testing.kt has the taps, fields and dialogs).

private val app get() = RuntimeEnvironment.getApplication()

/** Waits for the app to send an intent with this action (SMS, share ...). */
fun nextIntent(action: String): Intent {
    var intent: Intent? = null
    assertTrue("no $action", waitUntil {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull {
            it.action == action || (it.action == Intent.ACTION_CHOOSER && it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action == action)
        }?.also { intent = it } != null
    })
    return intent!!.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT)!! else it }
}

/** The server's live rows of a table that match. */
fun Server.rows(table: String, match: (JsonObject) -> Boolean = { true }): List<JsonObject> =
    table(table).entrySet().map { it.value.asJsonObject }.filter { it.get("delete_at")?.isJsonNull != false && match(it) }

/** The shop's 管理 tab → 价目表: the price list (its controller, to come back to it). */
fun ShopActivity.openPriceList(): ActivityController<ShopPriceListActivity> {
    openTab(R.id.shop_nav_manage)
    tap("价目表")
    return nextController(ShopPriceListActivity::class.java)
}

/** Switches a category of the price list on, as the user does: its 待开启 row, then 开启. */
fun ActivityController<ShopPriceListActivity>.switchOn(category: String) {
    get().tap(category)
    val info = next(ShopMenuInfoActivity::class.java)
    shadowOf(info).clickMenuItem(R.id.action_text_btn) // 开启
    assertTrue(waitUntil { info.isFinishing })
    pause().resume()
}

/** A switched-on category's row → its list's 添加 (the add screen opens next); the list. */
fun ActivityController<ShopPriceListActivity>.addTo(category: String): ActivityController<CommoditysActivity> {
    get().tap(category)
    val list = nextController(CommoditysActivity::class.java)
    shadowOf(list.get()).clickMenuItem(R.id.action_text_btn) // 添加
    return list
}

/** Switches a category on and adds a commodity to it, its form's fields (hint to text) typed in and saved; the list. */
fun ActivityController<ShopPriceListActivity>.addCommodity(category: String, vararg fields: Pair<String, String>): ActivityController<CommoditysActivity> {
    switchOn(category)
    return addTo(category).also { saveNew(*fields) }
}

/** The add screen that opened next: its form's fields (hint to text) typed in and saved. */
fun saveNew(vararg fields: Pair<String, String>) {
    val add = next(AddCommodityActivity::class.java)
    for ((hint, text) in fields) add.type(hint, text)
    add.tap("保存")
    assertTrue(waitUntil { add.isFinishing })
}

/** On the card type form: 设置划卡范围 → the one commodity [name] picked, at [discount]折, then saved (the card screen stays to be checked). */
fun ActivityController<DebitCardActivity>.setRangeAndSave(name: String, discount: String) {
    get().tap("设置划卡范围")
    val picker = nextController(DebitCardPickerActivity::class.java)
    assertTrue(picker.get().texts().contains("项目")) // the tabs are the types a card may pay for
    picker.get().tap(name) // the commodity is picked into the range
    picker.get().onBackPressed()
    pause().resume()
    assertTrue(waitUntil { get().texts().contains(name) }) // the range lists it
    get().findViewById<EditText>(R.id.row_dc_range_item_edit).setText(discount)
    get().findViewById<View>(R.id.debit_card_btn).performClick()
}

/**
 * On a new shop, through its price list as a user does: the project 剪发 (30) and then the projects named in more (30
 * each), then the 折扣储值卡 form filled in as VIP卡 of face value 1000, not saved yet; the card types' list, the form
 * and 剪发's snid.
 */
fun openDiscountCardForm(server: Server, vararg more: String): Triple<ActivityController<CommoditysActivity>, ActivityController<DebitCardActivity>, Int> {
    val prices = openNewShop().openPriceList()
    val projects = prices.addCommodity("项目", "填写项目名称" to "剪发", "填写原价" to "30")
    for (name in more) {
        shadowOf(projects.get()).clickMenuItem(R.id.action_text_btn) // 添加
        saveNew("填写项目名称" to name, "填写原价" to "30")
    }
    val snid = server.rows("commodities") { it["commodity"].asString == "剪发" }.single()["snid"].asInt
    prices.switchOn("折扣储值卡")
    val cards = prices.addTo("折扣储值卡")
    val card = nextController(DebitCardActivity::class.java)
    card.get().type("输入折扣储值卡名称", "VIP卡")
    card.get().type("输入折扣储值卡面额", "1000")
    return Triple(cards, card, snid)
}

/** As openDiscountCardForm, the card paying for 剪发 at 8折 and stored by the server; the card types' list (still open) and the project's snid. */
fun addDiscountCardType(server: Server): Pair<ActivityController<CommoditysActivity>, Int> {
    val (cards, card, snid) = openDiscountCardForm(server)
    card.setRangeAndSave("剪发", "8")
    assertTrue(waitUntil { card.get().isFinishing })
    return cards to snid
}
