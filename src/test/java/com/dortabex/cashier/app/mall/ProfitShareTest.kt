package com.dortabex.cashier.app.mall

import android.content.Intent
import com.dortabex.cashier.app.mall.goods.MallGoodsProfitShareDetailActivity
import com.dortabex.cashier.app.mall.goods.MallGoodsProfitShareLogsActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/** Job 93: the profit-share records of a mall goods (rows WeChat Pay's split leaves on the server). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ProfitShareTest {
    private fun order(no: Int, name: String, at: String) = """"$no":{"sid":"SID","gid":"g1","order_no":"$no","app_id":"1600000001",
        "amount":120,"at":"$at","payee":{"name":"$name","phone":"13900000001"},"ticket":null,
        "settlement":{"status":"FINISHED","receivers":[
          {"type":"MERCHANT_ID","account":"1600000001","amount":10800,"result":"SUCCESS","fail_reason":"","detail_id":"d$no-1","description":"货款","finish_time":"$at"},
          {"type":"PERSONAL_OPENID","account":"o-1","name":"李四","amount":1200,"result":"CLOSED","fail_reason":"NO_RELATION","detail_id":"d$no-2","description":"分享奖励","finish_time":"$at"}]}}"""

    @Test
    fun theRecordsOfAGoodsPageBackwardsAndARecordShowsItsReceivers() {
        // 12 sales of goods g1 of the shop, one a day
        val rows = (1..12).joinToString(",") { order(4200 + it, "顾客$it", "2026-11-%02dT10:00:00.000Z".format(it)) }
        val other = order(4300, "别的商品", "2026-11-20T10:00:00.000Z").replace("\"gid\":\"g1\"", "\"gid\":\"g2\"")
        var server = startServer()
        try {
            openNewShop()
            server = server.withRows("""{"profit_share_orders":{$rows,$other}}""")
            val intent = Intent(RuntimeEnvironment.getApplication(), MallGoodsProfitShareLogsActivity::class.java).putExtra("gid", "g1")
            val logs = Robolectric.buildActivity(MallGoodsProfitShareLogsActivity::class.java, intent).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(logs)).any { it.contains("顾客12") } })
            assertEquals(10, rowTexts(recycler(logs)).count { it.contains("顾客") }) // newest 10 first

            // pulled up at the end of the list: the layout hands the load-more to the screen's listener
            val layout = logs.findViewById<SmartRefreshLayout>(com.dortabex.cashier.R.id.refresh_layout)
            (SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }
                .get(layout) as OnLoadMoreListener).onLoadMore(layout)
            assertTrue(waitUntil { rowTexts(recycler(logs)).count { it.contains("顾客") } == 12 })
            assertTrue(rowTexts(recycler(logs)).none { it.contains("别的商品") })

            logs.tap("顾客12")
            val detail = next(MallGoodsProfitShareDetailActivity::class.java)
            val shown = rowTexts(recycler(detail))
            listOf("顾客12", "4212", "完成", "本店", "108.00", "分账成功", "李四", "12.00", "已关闭", "分账关系已解除").forEach { t ->
                assertTrue("$t in $shown", shown.any { it.contains(t) })
            }
        } finally {
            server.stop()
        }
    }
}
