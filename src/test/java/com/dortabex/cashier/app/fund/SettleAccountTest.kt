package com.dortabex.cashier.app.fund

import android.view.View
import android.widget.EditText
import cashier.server.Server
import com.google.gson.JsonObject
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.SettleAccountActivity
import com.dortabex.cashier.app.setting.activity.SettleAccountBankSetActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.testing.lastToast
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.views
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowPopupMenu

/** A payout to the shop's bank card, stored in the server stand-in's settlement log. */
private fun Server.payout(sid: Int, amountFen: Int, feesFen: Int, status: String, paymentNo: String, reason: String) {
    val row = JsonObject()
    row.addProperty("sid", sid)
    row.addProperty("bank_code", "1003")
    row.addProperty("bank_no", "6227001234567890")
    row.addProperty("true_name", "张三")
    row.addProperty("partner_trade_no", "S$sid-$paymentNo-$amountFen")
    row.addProperty("payment_no", paymentNo)
    row.addProperty("amount_fen", amountFen)
    row.addProperty("fees_fen", feesFen)
    row.addProperty("status", status)
    row.addProperty("reason", reason)
    row.addProperty("create_at", "2026-12-0${amountFen % 9 + 1}T08:00:00.000Z")
    put("wx_settlements", row.get("partner_trade_no").asString, row)
}

/** Jobs 74 and 75: the settlements of collected payments and their bank card. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp") // every record on one screen
class SettleAccountTest {

    /** Store tab → 代收款结算, once its bank card and records are on screen. */
    private fun openSettlement(shop: ShopActivity): SettleAccountActivity {
        shop.openTab(R.id.shop_nav_shop)
        shop.tap("代收款结算")
        val settle = next(SettleAccountActivity::class.java)
        // the card shows its bank once GET wxBank has answered
        assertTrue(waitUntil { settle.texts().any { it in ShopConfig.bankNames.values } })
        return settle
    }

    @Test
    fun theBossSetsTheBankCardAndSeesItOnTheSettlementScreen() {
        val server = startServer()
        try {
            val shop = openNewShop()
            var settle = openSettlement(shop)
            assertTrue(settle.texts().containsAll(listOf("工商银行", "未设置")))

            settle.findViewById<View>(R.id.card_card).performClick()
            val set = next(SettleAccountBankSetActivity::class.java)
            set.tap("工商银行")
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(3)) // 建设银行
            val edits = set.window.decorView.views().filterIsInstance<EditText>()
            edits[0].setText("62270012")           // too short for a card number
            edits[1].setText("张三")
            set.tap("保存")
            assertTrue(waitUntil { lastToast() == "银行卡号格式错误" })

            edits[0].setText("6227001234567890")
            set.tap("保存")
            assertTrue(waitUntil { set.isFinishing })

            settle.finish()
            settle = openSettlement(shop)
            assertTrue(settle.texts().containsAll(listOf("建设银行", "************7890", "*三")))
        } finally {
            server.stop()
        }
    }

    @Test
    fun payoutsShowWithTheirStateAndRefundsFillTheRefundAccount() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            // payouts as WeChat Pay reports them to the server
            server.payout(sid, 12000, 72, "SUCCESS", "P1", "")
            server.payout(sid, 5000, 30, "BANK_FAIL", "P2", "户名不符")
            server.payout(sid, 3000, 18, "FAILED", "", "")
            val settle = openSettlement(shop)
            assertTrue(waitUntil { settle.texts().count { it == "服务费" } == 3 })
            val texts = settle.texts()
            assertTrue(texts.toString(), texts.containsAll(listOf("✅到账成功", "♻️失败退款", "⚠️打款失败", "原由", "户名不符")))
            assertTrue(texts.any { it.startsWith("退款账户：") && it.contains("50.00") })
            assertEquals(3, texts.count { it == "服务费" })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSettlementScreenClosesWhenCloudStorageHasExpired() {
        val server = startServer()
        try {
            openNewShop()
            val settle = Robolectric.buildActivity(SettleAccountActivity::class.java).setup()
            settle.pause().resume()
            assertFalse(settle.get().isFinishing)
            ShopRepository.activeShop!!.expiration = java.util.Date(System.currentTimeMillis() - 1000)
            settle.pause()
            assertTrue(settle.get().isFinishing)
        } finally {
            server.stop()
        }
    }
}
