package com.dortabex.cashier.app.cashier

import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.BuyActivity
import com.dortabex.cashier.app.cashier.activity.ChooseBuyTypeActivity
import com.dortabex.cashier.app.cashier.activity.DiscountActivity
import com.dortabex.cashier.app.cashier.activity.SettlementActivity
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.cashier.activity.WaiterActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.lastToast
import com.dortabex.cashier.testing.message
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.syncNow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Jobs 44-49: choosing what to buy, a walk-in sale, picking items, discount and quantity, payment, serving staff. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class SaleTest : ServerTest() {
    /** Home → 散客 card → 项目: the buy screen of that type. */
    private fun walkIn(): BuyActivity {
        val home = openShopSelling(ShopCate.Project, ShopCate.Product)
        server.commodity("剪发", 30, ShopCate.Project)
        server.commodity("洗头", 20, ShopCate.Project)
        server.commodity("洗发水", 58, ShopCate.Product)
        syncNow()
        home.tap("散客")
        val choose = next(ChooseBuyTypeActivity::class.java)
        choose.expect("商品")
        choose.tap("项目")
        return next(BuyActivity::class.java)
    }

    @Test
    fun aWalkInPicksTwoProjectsChangesQuantityAndDiscountPaysCashAndGetsATicket() {
        val buy = walkIn()
        buy.tap(R.id.buy_next_btn) // nothing picked: stays on the buy screen
        dialog().apply { assertEquals("请先选择购买项！", message()) }.dismiss()
        assertTrue(server.bills().isEmpty())
        buy.tap("剪发")
        buy.tap("洗头")
        buy.tap(R.id.buy_next_btn)
        val discount = next(DiscountActivity::class.java)
        discount.expect("总价：¥50.00", prefix = true)
        discount.tap(R.id.cell_buy_btn_add) // 剪发 x2
        discount.tap(R.id.card_member_discount_button)
        dialog().answer("85") // read as 8.5折
        discount.expect("应收：¥68.00", prefix = true)
        discount.tap(R.id.discount_next_btn)
        val pay = next(SettlementActivity::class.java)
        pay.tap(R.id.settlement_next_btn)
        assertEquals("至少设置一个收款项！", lastToast()) // nothing collected yet
        pay.tap("现金")
        pay.expect("实收：¥68.00", prefix = true)
        pay.tap(R.id.settlement_next_btn) // 出票: the shop has no staff
        next(TicketActivity::class.java)
        val bill = server.bills().single()
        assertEquals(0, bill["buyer_uid"].asInt)
        assertEquals(68.0, bill["pay_fees"].asDouble, 0.001)
        assertEquals(listOf("剪发", "洗头"), bill["items"].asJsonArray.map { it.asJsonObject["commodity"].asString })
        assertEquals(2, bill["items"].asJsonArray[0].asJsonObject["amount"].asInt)
        assertEquals(8.5, bill["discount"].asDouble, 0.001)
    }

    @Test
    fun cashAndArrearsSplitLeavesTheMemberOwing() {
        val home = openShopSelling(ShopCate.Product)
        server.commodity("洗发水", 58, ShopCate.Product)
        server.person("李娜", "13700000001", 3)
        syncNow()
        openMember(home, "李娜")
        val record = next(com.dortabex.cashier.app.cashier.activity.MemberRecordActivity::class.java)
        record.tap(R.id.member_record_next_btn)
        next(ChooseBuyTypeActivity::class.java).tap("商品")
        val buy = next(BuyActivity::class.java)
        buy.tap("洗发水")
        buy.tap(R.id.buy_next_btn)
        next(DiscountActivity::class.java).tap(R.id.discount_next_btn)
        val pay = next(SettlementActivity::class.java)
        pay.tap("现金")
        pay.tap(R.id.cell_pay_btn) // the amount of 现金
        dialog().answer("40")
        pay.tap("欠款")
        pay.tap(R.id.settlement_next_btn)
        next(TicketActivity::class.java)
        val bill = server.bills().single()
        assertEquals(40.0, bill["pay_fees"].asDouble, 0.001)
        assertEquals(18.0, bill["arrears"].asDouble, 0.001)
        assertEquals(58, bill["integral"].asInt) // no promotion: the receivable's points
        assertEquals(18.0, server.table("users").getAsJsonObject(bill["buyer_uid"].asString)["arrears"].asDouble, 0.001)
    }

    @Test
    fun theServingStaffAreSubmittedWithTheBill() {
        val home = openShopSelling(ShopCate.Project)
        server.commodity("剪发", 30, ShopCate.Project)
        val a = server.person("王芳", "13700000002", 2)
        val b = server.person("张伟", "13700000003", 2)
        syncNow()
        home.tap("散客")
        next(ChooseBuyTypeActivity::class.java).tap("项目")
        val buy = next(BuyActivity::class.java)
        buy.tap("剪发")
        buy.tap(R.id.buy_next_btn)
        next(DiscountActivity::class.java).tap(R.id.discount_next_btn)
        val pay = next(SettlementActivity::class.java)
        pay.tap("现金")
        pay.tap(R.id.settlement_next_btn) // 下一步: the shop has staff
        val waiter = next(WaiterActivity::class.java)
        waiter.tap("王芳")
        waiter.tap("张伟")
        waiter.tap(R.id.waiter_next_btn)
        next(TicketActivity::class.java)
        val bill = server.bills().single()
        val rows = server.table("bill_performances").entrySet().map { it.value.asJsonObject }
        assertEquals(setOf(a, b), rows.map { it["employee_uid"].asInt }.toSet())
        assertTrue(rows.all { it["bid"].asInt == bill["bid"].asInt && it["performance"].asDouble == 15.0 })
    }
}
