package com.dortabex.cashier.app.fund

import android.content.Intent
import cashier.server.Server
import com.dortabex.cashier.app.cashier.tool.receipt.wechat.RWCInfoActivity
import com.dortabex.cashier.app.cashier.tool.receipt.wechat.RWCListActivity
import com.dortabex.cashier.app.cashier.tool.receipt.wechat.RWQRCodeActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.start
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.views
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** A payment WeChat Pay took for the shop, as the payment side records it. */
private fun Server.receipt(sid: Int, no: String, uid: Int, phone: String, name: String, amount: Double, at: Date) {
    val buyer = JsonObject()
    buyer.addProperty("open_id", "o$no")
    buyer.addProperty("union_id", "u$no")
    buyer.addProperty("uid", uid)
    buyer.addProperty("phone_number", phone)
    buyer.addProperty("real_name", name)
    val trade = JsonObject()
    trade.addProperty("transaction_id", "42000$no")
    val row = JsonObject()
    row.addProperty("sid", sid)
    row.addProperty("out_trade_no", no)
    row.add("buyer", buyer)
    row.addProperty("amount", amount)
    row.add("trade", trade)
    row.addProperty("create_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(at))
    put("wx_receipts", no, row)
}

/** Job 79: one day's WeChat receipts, their totals, one receipt's detail, and the shop's pay QR screen. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp") // a whole receipt on one screen
class WeChatReceiptsTest {
    private fun list(day: Date): RWCListActivity {
        return start(RWCListActivity::class.java, Intent(RuntimeEnvironment.getApplication(), RWCListActivity::class.java).putExtra("date", day))
    }

    @Test
    fun aDaysReceiptsShowTheirTotalsAndOneOpensWithItsBuyer() {
        val server = startServer()
        try {
            openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            val now = Date()
            server.receipt(sid, "M1", 0, "", "", 10.0, now)
            server.receipt(sid, "M2", 7, "13900000000", "李四", 25.5, now)
            server.receipt(sid, "M3", 0, "", "", 99.0, Date(now.time - 3 * 24 * 3600 * 1000L)) // another day

            val receipts = list(now)
            assertTrue(waitUntil { receipts.texts().any { it.contains("35.50") } })
            val shown = receipts.texts()
            assertTrue(shown.toString(), shown.any { it.startsWith("散客：") && it.contains("10.00") })
            assertTrue(shown.toString(), shown.any { it.startsWith("会员：") && it.contains("25.50") })

            receipts.tap("会员")
            val info = next(RWCInfoActivity::class.java)
            info.findViewById<android.support.v7.widget.RecyclerView>(com.dortabex.cashier.R.id.recycler).scrollToPosition(0)
            assertTrue(info.texts().toString(), waitUntil { info.texts().any { it.contains("25.50") } })
            assertTrue(info.texts().any { it.contains("13900000000") && it.contains("李四") && it.contains("M2") })

            val empty = list(Date(now.time - 24 * 3600 * 1000L))
            assertTrue(waitUntil { empty.texts().contains("暂无数据") })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theShopsPayQrScreenShowsTheCodeAndItsSaveButton() {
        val server = startServer()
        try {
            openNewShop()
            val qr = start(RWQRCodeActivity::class.java)
            assertTrue(waitUntil { qr.texts().contains("保存至手机相册") })
            assertTrue(qr.window.decorView.views().any { it is android.widget.ImageView && it.isShown && it.drawable != null })
        } finally {
            server.stop()
        }
    }
}
