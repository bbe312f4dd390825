package com.dortabex.cashier.app.cashier

import android.support.design.widget.TabLayout
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.BuyActivity
import com.dortabex.cashier.app.cashier.activity.ChooseBuyTypeActivity
import com.dortabex.cashier.app.cashier.activity.DebitCardBuyActivity
import com.dortabex.cashier.app.cashier.activity.DiscountActivity
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.app.cashier.activity.RedeemActivity
import com.dortabex.cashier.app.cashier.activity.RepaymentActivity
import com.dortabex.cashier.app.cashier.activity.SettlementActivity
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.manage.activity.AddMemberActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.lastToast
import com.dortabex.cashier.testing.message
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.pullDown
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.syncNow
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Calendar

/** Jobs 50-55: selling a card, paying with a member card, recharging it, using a counting card, redeeming points, repaying arrears. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MemberCardTest : ServerTest() {
    private fun pay(cash: String = "现金"): TicketActivity {
        val pay = next(SettlementActivity::class.java)
        pay.tap(cash)
        pay.tap(R.id.settlement_next_btn)
        return next(TicketActivity::class.java)
    }

    @Test
    fun aCardSoldForCashIsOnTheMembersProfileAfterSync() {
        val home = openShopSelling(ShopCate.DiscountCard)
        server.commodity("VIP卡", 1000, ShopCate.DiscountCard)
        val uid = server.person("李娜", "13700000001", 3)
        syncNow()
        openMember(home, "李娜")
        next(MemberRecordActivity::class.java).tap(R.id.member_record_next_btn)
        next(ChooseBuyTypeActivity::class.java).tap("折扣储值卡")
        val buy = next(BuyActivity::class.java)
        buy.tap("VIP卡")
        buy.tap(R.id.buy_next_btn)
        pay()
        syncNow()
        val card = CApp.database.memberCardDao().listByCate(uid, ShopCate.DiscountCard.raw).single()
        assertEquals("VIP卡", card.cardName)
        assertEquals(1000.0, card.moneyBalance!!.toDouble(), 0.001)
    }

    /** A member with a VIP卡 of 1000 that takes 8折 on 剪发 (250): the card's screen. */
    private fun vipCard(expire: String = "2099-01-01T00:00:00.000Z"): Pair<Int, DebitCardBuyActivity> {
        val home = openShopSelling(ShopCate.Project, ShopCate.DiscountCard)
        val snid = server.commodity("剪发", 250, ShopCate.Project)
        val uid = server.person("李娜", "13700000001", 3)
        val mpid = server.card(uid, "VIP卡", ShopCate.DiscountCard, money = 1000, expire = expire, payRange = "{\"$snid\":[8,1]}")
        syncNow()
        openMember(home, "李娜")
        next(MemberRecordActivity::class.java).tap("VIP卡", prefix = true)
        return mpid to next(DebitCardBuyActivity::class.java)
    }

    @Test
    fun checkingOutWithTheCardTakesTheDiscountedPriceFromItsBalance() {
        val (mpid, card) = vipCard()
        card.tap("【项目】剪发")
        card.tap(R.id.debit_card_buy_btn)
        next(DiscountActivity::class.java).tap(R.id.discount_next_btn)
        pay("划 VIP卡")
        assertEquals(800.0, server.pocket(mpid)["money_balance"].asDouble, 0.001)
        assertEquals(mpid, server.bills().single()["member_card_id"].asInt)
    }

    @Test
    fun anExpiredCardIsRefused() {
        val (_, card) = vipCard(expire = "2020-01-01T00:00:00.000Z")
        card.tap("【项目】剪发")
        assertEquals("此卡片已过期！", lastToast())
        card.tap(R.id.debit_card_buy_btn)
        assertEquals("请先选择购买项！", lastToast())
    }

    @Test
    fun rechargingAddsToTheBalance() {
        val (mpid, card) = vipCard()
        card.tap(R.id.card_member_recharge)
        dialog().answer("500")
        pay()
        assertEquals(1500.0, server.pocket(mpid)["money_balance"].asDouble, 0.001)
    }

    @Test
    fun aCashBackCardOpensWithItsBonusAndTakesAFractionalAmount() {
        val home = openShopSelling(ShopCate.CashBackCard)
        val uid = server.person("李娜", "13700000001", 3)
        syncNow()
        openMember(home, "李娜")
        next(MemberRecordActivity::class.java).tap(R.id.member_record_next_btn)
        next(ChooseBuyTypeActivity::class.java).tap("返额储值卡")
        dialog().answer("99.5", "10")
        pay()
        val card = server.table("member_pockets").entrySet().map { it.value.asJsonObject }.single { it["uid"].asInt == uid && it["sell_type_id"].asInt == 13 }
        assertEquals(109.5, card["money_balance"].asDouble, 0.001)
    }

    /** The member's 储值卡 tab (Home → 添加会员 → a member's phone → 前往结算) makes their 返额储值卡, then recharges it with a bonus. */
    @Test
    fun theCashBackCardIsMadeOnTheStoredValueTabAndRechargedWithItsBonus() {
        val home = openShopSelling(ShopCate.CashBackCard)
        val uid = server.person("李娜", "13700000001", 3)
        syncNow()
        home.tap(ViewIds.cell_ts_add_btn)
        val add = next(AddMemberActivity::class.java)
        add.type("填写手机号", "13700000001")
        add.type("填写称呼/姓名", "李娜")
        add.tap("保存")
        dialogSaying("该手机号会员已存在").ok()
        val detail = next(MemberDetailActivity::class.java)
        val cashBack = { server.table("member_pockets").entrySet().map { it.value.asJsonObject }.singleOrNull { it["uid"].asInt == uid && it["sell_type_id"].asInt == 13 } }
        assertTrue(waitUntil { cashBack() != null })
        val years = Calendar.getInstance().get(Calendar.YEAR) + 10 // the app's default term
        assertTrue(cashBack()!!["expire_at"].asString, cashBack()!!["expire_at"].asString.startsWith("$years-"))

        detail.findViewById<TabLayout>(ViewIds.m_detail_tab).let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == "储值卡" }.select() }
        detail.tap("返额储值卡")
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(2)) } // 储值卡充值
        dialog().answer("100", "20")
        pay()
        assertEquals(120.01, cashBack()!!["money_balance"].asDouble, 0.001)
    }

    @Test
    fun usingACountingCardTakesOneUse() {
        val home = openShopSelling(ShopCate.CountingCard)
        val uid = server.person("李娜", "13700000001", 3)
        val mpid = server.card(uid, "洗头", ShopCate.CountingCard, times = 10)
        syncNow()
        openMember(home, "李娜")
        val record = next(MemberRecordActivity::class.java)
        record.tap("洗头(10)")
        record.expect("划卡")
        record.tap(R.id.member_record_next_btn)
        next(DiscountActivity::class.java).tap(R.id.discount_next_btn) // 出票: no staff
        next(TicketActivity::class.java)
        assertEquals(9, server.pocket(mpid)["frequency_balance"].asInt)
    }

    @Test
    fun aTimeCardGoesToTheStaffBeforeTheTicket() {
        val home = openShopSelling(ShopCate.TimeCard)
        val uid = server.person("李娜", "13700000001", 3)
        val staff = server.person("王芳", "13700000002", 2)
        val mpid = server.card(uid, "月卡", ShopCate.TimeCard)
        syncNow()
        openMember(home, "李娜")
        val record = next(MemberRecordActivity::class.java)
        record.tap("月卡", prefix = true)
        record.tap(R.id.member_record_next_btn) // 划卡
        val waiter = next(com.dortabex.cashier.app.cashier.activity.WaiterActivity::class.java)
        waiter.tap("王芳")
        waiter.tap(R.id.waiter_next_btn)
        next(TicketActivity::class.java)
        val bill = server.bills().single()
        assertEquals(8, bill["sell_type_id"].asInt)
        assertEquals(mpid, bill["member_card_id"].asInt)
        assertEquals(staff, server.table("bill_performances").entrySet().single().value.asJsonObject["employee_uid"].asInt)
    }

    private fun redeem(): Pair<Int, RedeemActivity> {
        val home = openShopSelling(ShopCate.Project)
        val uid = server.person("李娜", "13700000001", 3)
        val mpid = server.card(uid, "积分卡", ShopCate.IntegralCard, integral = 300)
        syncNow()
        openMember(home, "李娜")
        next(MemberRecordActivity::class.java).tap("积分卡(300)")
        val redeem = next(RedeemActivity::class.java)
        server.gift("毛巾", 100) // not in the app yet
        server.gift("吹风机", 500)
        pullDown(redeem.findViewById(R.id.redeem_refresh)) // the shop's gifts, shown in the list
        redeem.window.decorView.expect("毛巾")
        return mpid to redeem
    }

    @Test
    fun redeemingAGiftTakesItsPoints() {
        val (mpid, redeem) = redeem()
        redeem.tap("毛巾")
        redeem.tap(R.id.redeem_next_btn)
        next(TicketActivity::class.java)
        assertEquals(200, server.pocket(mpid)["integral"].asInt)
        assertEquals(10, server.bills().single()["sell_type_id"].asInt)
    }

    @Test
    fun aGiftWorthMoreThanThePointsCannotBePicked() {
        val (_, redeem) = redeem()
        redeem.tap("吹风机")
        assertEquals("积分不足以兑换此礼品", dialog().message())
        redeem.expect("已选礼品的积分价值：0")
    }

    @Test
    fun repayingClearsTheArrears() {
        val home = openShopSelling(ShopCate.Project)
        val uid = server.person("李娜", "13700000001", 3, arrears = 58)
        val bid = server.owingBill(uid, 58)
        syncNow()
        openMember(home, "李娜")
        val repay = next(RepaymentActivity::class.java)
        repay.tap("欠款：¥58.00", prefix = true)
        dialog().answer("60")
        assertEquals("还款金额越界", lastToast())
        repay.tap("欠款：¥58.00", prefix = true)
        dialog().answer("58")
        pay()
        assertEquals(0.0, server.table("bills").getAsJsonObject("$bid")["arrears"].asDouble, 0.001)
        assertEquals(0.0, server.table("users").getAsJsonObject("$uid")["arrears"].asDouble, 0.001)
        assertEquals(bid, server.bills().single { it["sell_type_id"].asInt == 16 }["repayment_bid"].asInt)
    }
}
