package com.dortabex.cashier.app.manage

import android.view.View
import android.widget.EditText
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddCommodityActivity
import com.dortabex.cashier.app.manage.activity.CommoditysActivity
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import com.dortabex.cashier.app.manage.activity.DebitCardPickerActivity
import com.dortabex.cashier.app.shop.activity.ShopMenuInfoActivity
import com.dortabex.cashier.app.shop.activity.ShopPriceListActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Switches a category of the price list on, as the user does: its 待开启 row, then 开启. */
internal fun switchOn(prices: ActivityController<ShopPriceListActivity>, name: String) {
    prices.get().tap(name)
    val info = next(ShopMenuInfoActivity::class.java)
    shadowOf(info).clickMenuItem(R.id.action_text_btn) // 开启
    assertTrue(waitUntil { info.isFinishing })
    prices.pause().resume()
}

/** The discount field of the (only) commodity in the card's range. */
private fun rangeValue(a: android.app.Activity): EditText = a.findViewById(R.id.row_dc_range_item_edit)

/**
 * On a new shop, through its price list as a user does: the project 剪发 (30) and the 折扣储值卡 VIP卡 (face value
 * 1000) paying for it at 8折, stored by the server; the card types' list (still open) and the project's snid.
 */
internal fun addDiscountCardType(server: Server): Pair<ActivityController<CommoditysActivity>, Int> {
    val shop = openNewShop()
    shop.openTab(R.id.shop_nav_manage)
    shop.tap("价目表")
    val prices = nextController(ShopPriceListActivity::class.java)
    switchOn(prices, "项目")
    prices.get().tap("项目")
    val projects = next(CommoditysActivity::class.java)
    shadowOf(projects).clickMenuItem(R.id.action_text_btn) // 添加
    val add = next(AddCommodityActivity::class.java)
    add.type("填写项目名称", "剪发")
    add.type("填写原价", "30")
    add.tap("保存")
    assertTrue(waitUntil { add.isFinishing })
    val snid = server.rows("commodities").single()["snid"].asInt

    switchOn(prices, "折扣储值卡")
    prices.get().tap("折扣储值卡")
    val cards = nextController(CommoditysActivity::class.java)
    shadowOf(cards.get()).clickMenuItem(R.id.action_text_btn) // 添加
    val card = nextController(DebitCardActivity::class.java)
    card.get().type("输入折扣储值卡名称", "VIP卡")
    card.get().type("输入折扣储值卡面额", "1000")
    card.get().tap("设置划卡范围")
    val picker = nextController(DebitCardPickerActivity::class.java)
    assertTrue(picker.get().texts().contains("项目")) // the tabs are the types a card may pay for
    picker.get().tap("剪发") // the project is picked into the range
    picker.get().onBackPressed()
    card.pause().resume()
    assertTrue(waitUntil { card.get().texts().contains("剪发") }) // the range lists it
    rangeValue(card.get()).setText("8") // 8折
    card.get().findViewById<View>(R.id.debit_card_btn).performClick()
    assertTrue(waitUntil { server.rows("commodities") { it["sell_type_id"].asInt == 3 }.isNotEmpty() })
    assertTrue(waitUntil { card.get().isFinishing })
    return cards to snid
}

/** Job 41: a stored-value card type is set up with its pay range (划卡范围) and the discount on it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp")
class StoredValueCardTypeTest {
    @Test
    fun aCardTypeIsAddedWithItsRangeAndDiscountThenEdited() {
        val server = startServer()
        try {
            val (cards, snid) = addDiscountCardType(server)
            val vip = server.rows("commodities") { it["sell_type_id"].asInt == 3 }.single()
            assertEquals("VIP卡", vip["commodity"].asString)
            assertEquals(1000.0, vip["unit_price"].asDouble, 0.0)
            assertEquals(8.0, JSONObject(vip["dc_pay_range"].asString).getJSONArray("$snid").getDouble(0), 0.0)

            cards.pause().resume()
            cards.get().tap("VIP卡") // an item: the card type opens with its range
            val edit = nextController(DebitCardActivity::class.java)
            assertTrue(edit.get().texts().contains("剪发"))
            rangeValue(edit.get()).setText("85") // read as 8.5折
            edit.get().findViewById<View>(R.id.debit_card_btn).performClick()
            assertTrue(waitUntil {
                JSONObject(server.rows("commodities") { it["snid"].asInt == vip["snid"].asInt }.single()["dc_pay_range"].asString)
                    .getJSONArray("$snid").getDouble(0) == 8.5
            })
        } finally {
            server.stop()
        }
    }
}
