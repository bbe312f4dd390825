package com.dortabex.cashier.app.marketing

import android.content.Intent
import com.dortabex.cashier.app.mall.recycler
import com.dortabex.cashier.app.mall.rowTexts
import com.dortabex.cashier.app.mall.withRows
import com.dortabex.cashier.app.marketing.mng.RPGListActivity
import com.dortabex.cashier.app.marketing.mng.RPSDetailActivity
import com.dortabex.cashier.testing.lastToast
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/** Job 93: the profit-share (分润) records of a red-pack group campaign, and one record's detail. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ProfitRecordsTest {
    @Test
    fun recordsAreGroupedByDayAndARecordShowsItsRecipient() {
        val bills = """"1":{"sid":"SID","rpg_id":5,"is_trial":false,"time":"2026-11-02T10:00:00.000Z","amount":99,"red_pack_amount":9.9,
              "bill_no":"B1","customer":{"code":"c1","name":"王五","phone":"13900000005"},
              "recipient":{"id":"u7","name":"赵六","phone":"13900000006"},"wx_confirm_no":"WX1","mch_bill_no":"M1"},
            "2":{"sid":"SID","rpg_id":5,"is_trial":false,"time":"2026-11-01T10:00:00.000Z","amount":99,"red_pack_amount":9.9,
              "bill_no":"B2","customer":{"code":"c2","name":"钱七","phone":"13900000007"}},
            "3":{"sid":"SID","rpg_id":5,"is_trial":true,"time":"2026-11-01T11:00:00.000Z","amount":1,"red_pack_amount":0.1,
              "bill_no":"B3","customer":{"code":"c3","name":"试用顾客","phone":""}}"""
        var server = startServer()
        try {
            openNewShop()
            server = server.withRows("""{"red_pack_bills":{$bills}}""")
            val intent = Intent(RuntimeEnvironment.getApplication(), RPGListActivity::class.java).putExtra("rpg_id", 5)
            val list = Robolectric.buildActivity(RPGListActivity::class.java, intent).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(list)).any { it.contains("钱七") } })
            assertEquals(listOf("2026-11-02", "王五|分润9.90", "2026-11-01", "钱七|分润9.90").map { it.substringBefore("|") },
                rowTexts(recycler(list)).map { it.substringBefore("|") })

            list.tap("王五")
            val detail = next(RPSDetailActivity::class.java)
            val shown = rowTexts(recycler(detail))
            listOf("王五[c1]", "B1", "收红包的顾客", "赵六[u7]", "发送成功", "WX1").forEach { t ->
                assertTrue("$t in $shown", shown.any { it.contains(t) })
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun aDetailOpenedWithoutARecordCloses() {
        val server = startServer()
        try {
            openNewShop()
            val detail = Robolectric.buildActivity(RPSDetailActivity::class.java).setup().get()
            assertEquals("参数错误", lastToast())
            assertTrue(detail.isFinishing)
        } finally {
            server.stop()
        }
    }
}
