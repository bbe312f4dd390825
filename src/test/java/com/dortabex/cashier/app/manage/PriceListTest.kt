package com.dortabex.cashier.app.manage

import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddCommodityActivity
import com.dortabex.cashier.app.manage.activity.CategorySettingActivity
import com.dortabex.cashier.app.manage.activity.EditCommodityActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.down
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.longTap
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 37-40: the price list, its categories and their order, commodities added, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h2000dp") // a tall screen: the long forms show every row
class PriceListTest : ServerTest() {
    @Test
    fun aCategoryIsSwitchedOnAndACommodityAddedEditedAndDeleted() {
        val prices = openNewShop().openPriceList()
        assertTrue(prices.get().texts().containsAll(listOf("项目", "待开启")))
        prices.switchOn("项目")
        val sid = CApp.database.shopDao().listShops()[0].sid
        assertEquals("[0]", server.rows("shops") { it["sid"].asInt == sid }.single()["menu"].asString)

        val list = prices.addTo("项目") // now on: its list opens
        val add = next(AddCommodityActivity::class.java)
        add.type("填写原价", "30")
        add.tap("保存")
        dialogSaying("表单填写不完整").dismiss() // no name
        assertEquals(0, server.rows("commodities").size)
        add.type("填写项目名称", "剪发")
        add.tap("保存")
        assertTrue(waitUntil { add.isFinishing })
        val row = server.rows("commodities").single()
        assertEquals("剪发", row["commodity"].asString)
        assertEquals(30.0, row["unit_price"].asDouble, 0.0)
        assertEquals(0, row["sell_type_id"].asInt)

        list.pause().resume()
        list.get().tap("剪发")
        val edit = next(EditCommodityActivity::class.java)
        edit.type("填写原价", "35")
        edit.tap("保存")
        assertTrue(waitUntil { edit.isFinishing })
        assertEquals(35.0, server.rows("commodities").single()["unit_price"].asDouble, 0.0)

        list.pause().resume()
        list.get().expect("原价：¥35.00") // the list shows the new price, not the one added
        server.down { // the delete fails: the commodity stays and the reason shows
            list.get().longTap("剪发")
            dialog().ok()
            dialogSaying("未连网").dismiss()
        }
        assertEquals("剪发", CApp.database.commodityDao().findBySidSellTypeAndName(sid, 0, "").single().commodity)
        list.get().longTap("剪发")
        dialog().ok() // 确定
        assertTrue(waitUntil { server.rows("commodities").isEmpty() })
        assertTrue(waitUntil { "剪发" !in list.get().texts() })
    }

    @Test
    fun theCategoryOrderIsSaved() {
        val prices = openNewShop().openPriceList()
        val before = prices.get().texts()
        assertTrue(before.indexOf("折扣储值卡") < before.indexOf("项目"))
        shadowOf(prices.get()).clickMenuItem(R.id.action_text_btn) // 定制
        prices.pause()
        val order = nextController(CategorySettingActivity::class.java)
        val items = app.shop.menu.state.MenuItemList.buckets
        items.add(0, items.removeAt(items.indexOfFirst { it.title == "项目" })) // the user drags 项目 to the top
        shadowOf(order.get()).clickMenuItem(android.R.id.home) // back
        assertTrue(order.get().isFinishing)
        shadowOf(prices.get()).receiveResult(shadowOf(prices.get()).nextStartedActivityForResult.intent,
            shadowOf(order.get()).resultCode, shadowOf(order.get()).resultIntent)
        prices.resume()
        val sid = CApp.database.shopDao().listShops()[0].sid
        assertTrue(waitUntil { server.rows("shops") { it["sid"].asInt == sid }.single()["menu_index"].asString.startsWith("[0,") })
        assertTrue(waitUntil { prices.get().texts().let { it.indexOf("项目") < it.indexOf("折扣储值卡") } })
    }
}
