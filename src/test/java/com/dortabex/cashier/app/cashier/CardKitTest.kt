package com.dortabex.cashier.app.cashier

import android.content.Intent
import card.CardType
import card.CardTypeChecker
import cc.ServiceConfig
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.SettlementActivity
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.syncNow
import db.CardDraft
import kd.SessionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import java.math.BigDecimal

/**
 * The other-version cashier kit the card screens (BuyOtherCard, BuyDebitCard, DCBuy, DebitCardSetType/
 * SetLimit, Guest, SpeedBuy, SpeedGuest) rest on: which card types a shop offers, the session's
 * checkout being the app's own bill, and a stored-value card's per-commodity prices.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class CardKitTest : ServerTest() {
    @Test
    fun aCardTypeIsOfferedOnlyWhileItsPriceListCategoryIsOn() {
        openShopSelling(ShopCate.Project, ShopCate.Product)
        assertTrue(CardTypeChecker.isAvailable(CardType.Project))
        assertTrue(CardTypeChecker.isAvailable(CardType.Product))
        assertFalse(CardTypeChecker.isAvailable(CardType.CountingCard))
        assertFalse(CardTypeChecker.isSupported(CardType.TimeCard))
    }

    /** BuyOtherCard's way: a counting card made up at the counter is the cart; settlement charges it and opens the card. */
    @Test
    fun aCardDraftInTheSessionCartIsWhatSettlementChargesAndOpens() {
        val home = openShopSelling(ShopCate.Project, ShopCate.CountingCard)
        val uid = server.person("小红", "13900001111", 3)
        syncNow()
        val account = SessionManager.start(CApp.database.userDao[uid])!!
        account.cardType = CardType.CountingCard
        account.cart = listOf(CardDraft(type = CardType.CountingCard.code).apply {
            name = "洗头卡"
            count = 10
            price = BigDecimal(300)
            validMonths = 12
        })
        assertEquals(0, BigDecimal(300).compareTo(SessionManager.currentOrder()!!.cartTotal()))

        home.startActivity(Intent(home, SettlementActivity::class.java))
        val pay = next(SettlementActivity::class.java)
        pay.tap("现金")
        pay.expect("实收：¥300.00", prefix = true)
        pay.tap(R.id.settlement_next_btn)
        next(TicketActivity::class.java)
        val item = server.bills().single()["items"].asJsonArray.single().asJsonObject
        assertEquals("洗头卡", item["commodity"].asString)
        assertEquals(1, item["sell_type_id"].asInt)
        val card = server.table("member_pockets").entrySet().map { it.value.asJsonObject }.single { it["uid"].asInt == uid }
        assertEquals(10, card["frequency_balance"].asInt)
    }

    /** DCBuy / DebitCardSetLimit's way: a member's discount card gets 8.5折 on one project, saved to its pay range. */
    @Test
    fun aDiscountSetOnOneCommodityIsSavedInTheCardsPayRange() {
        openShopSelling(ShopCate.Project, ShopCate.Product, ShopCate.DiscountCard)
        val cut = server.commodity("剪发", 30, ShopCate.Project)
        server.commodity("洗发水", 58, ShopCate.Product)
        val uid = server.person("小红", "13900001111", 3)
        val mpid = server.card(uid, "VIP卡", ShopCate.DiscountCard, money = 1000)
        syncNow()
        val svc = ServiceConfig(CApp.database.memberCardDao().get(mpid)!!)
        assertEquals(listOf(CardType.Project, CardType.CountingCard, CardType.TimeCard, CardType.Product), svc.cardTypes())
        svc.setCardTypes(listOf(CardType.Project))
        val haircut = CApp.database.commodityDao()[cut]!!
        svc.setLimit(haircut, 85.0)
        assertEquals("8.5折", svc.limitText(haircut))

        var saved: Boolean? = null
        svc.save { saved = it }
        assertTrue(waitUntil { saved != null })
        assertTrue(saved!!)
        val range = JSONObject(server.pocket(mpid)["dc_pay_range"].asString)
        assertEquals(listOf("$cut"), range.keys().asSequence().toList())
        assertEquals(8.5, range.getJSONArray("$cut").getDouble(0), 0.001)
        assertEquals(range.toString(), CApp.database.memberCardDao().get(mpid)!!.dcPayRange)
    }
}
