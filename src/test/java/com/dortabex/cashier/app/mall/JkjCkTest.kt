package com.dortabex.cashier.app.mall

import com.dortabex.cashier.app.marketing.container.MarketingPreviewActivity
import com.dortabex.cashier.app.marketing.jkjck.JkjCkActivity
import com.dortabex.cashier.app.marketing.jkjck.JkjCkEditActivity
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Job 95: the 卡拓全城 city-wide card campaign (a screen nothing in the app opens, started directly). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class JkjCkTest {
    private fun type(text: String) {
        dialog().answer(text)
    }

    @Test
    fun aCampaignMadeFromItsBaseInfoIsEditedAndPreviewed() {
        val server = startServer()
        try {
            openNewShop("城东美发")
            val ck = Robolectric.buildActivity(JkjCkActivity::class.java).setup().get()
            ck.tap("立即创建")
            // creating without items is refused
            ck.tap("创建卡拓全城")
            dialogSaying("请填写服务项目")
            dialog().dismiss()
            ck.tap("服务项目")
            type("洗剪吹，烫染")
            ck.window.decorView.expect("洗剪吹、烫染")
            ck.tap("创建卡拓全城")
            // the made campaign's card: its items as its title, its preview page
            ck.window.decorView.expect("洗剪吹, 烫染")
            val code = server.table("jkjck").entrySet().single().value.asJsonObject["code"].asString
            ck.window.decorView.expect("https://worker.shop.example/jkjck/preview/$code")

            ck.tap("编辑基本信息")
            val edit = next(JkjCkEditActivity::class.java)
            assertEquals("卡拓全城 基本信息", edit.title.toString())
            edit.tap("标题")
            type("城东美发卡")
            edit.window.decorView.expect("城东美发卡")
            assertEquals("城东美发卡", server.table("jkjck").entrySet().single().value.asJsonObject["title"].asString)

            ck.tap("预览")
            val preview = next(MarketingPreviewActivity::class.java)
            assertEquals("https://worker.shop.example/jkjck/preview/$code", preview.intent.getStringExtra("url"))
        } finally {
            server.stop()
        }
    }
}
