package com.dortabex.cashier.app.manage

import android.content.Intent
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
    val list = addTo(category)
    val add = next(AddCommodityActivity::class.java)
    for ((hint, text) in fields) add.type(hint, text)
    add.tap("保存")
    assertTrue(waitUntil { add.isFinishing })
    return list
}
