package com.dortabex.cashier.app.fund

import android.widget.TextView
import cashier.server.Server
import com.dortabex.cashier.app.shop.fund.FundActivity
import com.dortabex.cashier.app.shop.fund.FundFlowActivity
import com.dortabex.cashier.app.shop.fund.FundWXActivity
import com.dortabex.cashier.app.shop.fund.FundWithdrawActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.start
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import rd.MiniProgramLauncher
import zc.FundStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/** Money WeChat Pay collected for the shop: a flow into its wallet, as the payment side records it. */
private fun Server.income(sid: Int, id: String, time: String, amount: Double, balance: Double, ticket: String) {
    val t = JsonObject()
    t.addProperty("type", "bill")
    t.addProperty("title", "收款账单")
    t.addProperty("number", ticket)
    val row = JsonObject()
    row.addProperty("sid", sid)
    row.addProperty("kind", "income")
    row.addProperty("time", time)
    row.addProperty("title", "微信收款")
    row.addProperty("amount", amount)
    row.addProperty("balance", balance)
    row.add("tickets", JsonArray().apply { add(t) })
    put("fund_flows", id, row)
}

/** Jobs 77 and 78: the wallet, its flows, and withdrawing it to WeChat. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class WalletTest {
    @Test
    fun theWalletShowsItsBalanceAndFlowsAndAFlowOpensWithItsTicket() {
        val server = startServer()
        try {
            openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            server.income(sid, "f1", "2026-11-20T02:00:00.000Z", 120.0, 120.0, "T1001")
            server.income(sid, "f2", "2026-12-02T02:00:00.000Z", 580.0, 700.0, "T1002")

            val wallet = start(FundActivity::class.java) // as the merchant screen's 账单 row opens it
            assertTrue(waitUntil { wallet.texts().any { it.contains("700.00") } })
            assertEquals(2, wallet.texts().count { it == "微信收款" })

            wallet.tap("微信收款") // the newest flow
            val flow = next(FundFlowActivity::class.java)
            assertTrue(flow.texts().toString(), flow.texts().containsAll(listOf("收款账单", "T1002")))
            assertTrue(flow.texts().any { it.contains("580.00") })

            flow.tap("收款账单")
            val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(BrowserActivity::class.java.name, page.component!!.className)
            assertEquals("https://cashier.example/ticket/T1002", page.getStringExtra("url"))

            // 118 older flows, 120 in all: the wallet lists 50, and pulled up at its end twice, 100, then 120
            for (i in 1..118) server.income(sid, "old$i", "2026-10-01T%02d:%02d:00.000Z".format(i / 60, i % 60), 0.0, 700.0, "T$i")
            val more = start(FundActivity::class.java).findViewById<SmartRefreshLayout>(com.dortabex.cashier.R.id.refresh_layout)
            assertTrue(waitUntil { FundStore.current()?.flows()?.size == 50 })
            for (n in listOf(100, 120)) assertTrue(waitUntil { more.autoLoadMore(); FundStore.current()!!.flows().size == n })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theBalanceGoesToTheLinkedWeChatUpToTheDailyQuota() {
        val server = startServer()
        try {
            openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            server.income(sid, "f1", "2026-12-02T02:00:00.000Z", 700.0, 700.0, "T1")

            // no WeChat linked yet: the app asks to link one first
            var withdraw = start(FundWithdrawActivity::class.java)
            val balance = withdraw.findViewById<TextView>(com.dortabex.cashier.R.id.fund_withdraw_balance_text)
            assertTrue(waitUntil { balance.text.contains("700.00") })
            withdraw.tap("提现至微信零钱")
            dialogSaying("未关联微信").dismiss()

            val wx = JsonObject()
            wx.addProperty("sid", sid)
            wx.addProperty("status", "")
            wx.addProperty("wx_open_id", "oWX1")
            wx.addProperty("wx_id", "uWX1")
            wx.addProperty("wx_account", "微信用户")
            server.put("fund_accounts", "$sid", wx) // WeChat linked (sign-in happens in WeChat)

            withdraw.finish()
            withdraw = start(FundWithdrawActivity::class.java)
            val balance2 = withdraw.findViewById<TextView>(com.dortabex.cashier.R.id.fund_withdraw_balance_text)
            assertTrue(waitUntil { balance2.text.contains("700.00") })
            withdraw.tap("提现至微信零钱")
            Thread.sleep(300)
            withdraw.tap("提现至微信零钱") // a second tap soon after opens no second confirmation
            val confirm = dialogSaying("本次提现：")
            assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing && it.texts().any { t -> t.startsWith("本次提现：") } })
            assertTrue(confirm.texts().toString(), confirm.texts().any { it.startsWith("本次提现：") && it.contains("500.00") }) // the daily quota caps it
            confirm.ok()
            assertTrue(waitUntil { balance2.text.contains("200.00") })

            // the quota is spent: the server refuses a second withdrawal today
            withdraw.finish()
            withdraw = start(FundWithdrawActivity::class.java)
            val balance3 = withdraw.findViewById<TextView>(com.dortabex.cashier.R.id.fund_withdraw_balance_text)
            assertTrue(waitUntil { balance3.text.contains("200.00") })
            withdraw.tap("提现至微信零钱")
            dialogSaying("本次提现：").ok()
            dialogSaying("今日提现额度已用完")
        } finally {
            server.stop()
        }
    }

    @Test
    fun anEmptyWalletCannotBeWithdrawnAndLinkingWeChatShowsTheLinkedAccount() {
        val server = startServer()
        try {
            openNewShop()
            val withdraw = start(FundWithdrawActivity::class.java)
            val balance = withdraw.findViewById<TextView>(com.dortabex.cashier.R.id.fund_withdraw_balance_text)
            assertTrue(waitUntil { balance.text.toString() == MoneyFormat2.format(0.0) }) // this shop's page (an earlier test's may show first)
            Thread.sleep(5)
            assertEquals("余额不足以提现！", toastOf { withdraw.tap("提现至微信零钱") })

            shadowOf(withdraw).clickMenuItem(1) // 关联微信
            val wx = next(FundWXActivity::class.java)
            wx.tap("点击前往微信")
            // WeChat asks the user and answers through its entry activity
            MiniProgramLauncher.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "WXCODE1" })
            assertTrue(waitUntil { wx.texts().contains("微信账号") })
            assertTrue(wx.texts().any { it.startsWith("微信用户") })
        } finally {
            server.stop()
        }
    }
}
