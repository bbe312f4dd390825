package com.dortabex.cashier.app.marketing

import android.app.Activity
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.dortabex.cashier.R
import com.dortabex.cashier.app.marketing.container.MarketingPreviewActivity
import com.dortabex.cashier.app.marketing.container.MarketingShopCheckActivity
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** Job 96: a campaign page preview, which first asks for the shop's missing basic information. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MarketingPreviewTest {
    private fun preview(url: String): Pair<org.robolectric.android.controller.ActivityController<MarketingPreviewActivity>, MarketingPreviewActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MarketingPreviewActivity::class.java).putExtra("url", url)
        val c = Robolectric.buildActivity(MarketingPreviewActivity::class.java, intent).setup()
        return c to c.get()
    }

    @Test
    fun aShopWithoutItsBasicInfoFillsItInBeforeThePagePreviews() {
        val server = startServer()
        try {
            openNewShop()
            val url = "https://worker.service.example/rpg/preview/spring"
            val (controller, page) = preview(url)
            val ask = dialogSaying("预览前请先完善门店基础信息")
            assertEquals(View.GONE, page.findViewById<WebView>(R.id.browser_web).visibility)
            ask.ok()

            val check = next(MarketingShopCheckActivity::class.java)
            fun edit(tag: String) = check.window.decorView.findViewWithTag<EditText>(tag)
            edit("phone").setText("13812345678")
            edit("address").setText("人民路1号")
            check.window.decorView.findViewWithTag<Button>("save").performClick()
            dialogSaying("请填写完整的门店基本信息").dismiss() // contact and licence missing
            edit("contact").setText("张三")
            edit("license").setText("91330100MA00000000")
            check.window.decorView.findViewWithTag<Button>("save").performClick()
            assertTrue(waitUntil { check.isFinishing })
            assertFalse(MarketingShopCheckActivity.isShopInfoIncomplete())

            controller.pause().resume()
            assertEquals(View.VISIBLE, page.findViewById<WebView>(R.id.browser_web).visibility)
            assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.browser_web)).lastLoadedUrl)
            assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPageThatIsNoWebAddressCannotBeViewed() {
        val server = startServer()
        try {
            openNewShop()
            preview("weixin://dl/business")
            dialogSaying("该页面无法查看")
        } finally {
            server.stop()
        }
    }
}
