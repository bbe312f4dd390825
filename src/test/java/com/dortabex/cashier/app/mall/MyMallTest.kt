package com.dortabex.cashier.app.mall

import android.widget.CompoundButton
import com.dortabex.cashier.app.mall.issue.vouchers.IssueVoucherSettingActivity
import com.dortabex.cashier.app.shop.activity.ActivityBillsActivity
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Jobs 89 (my online mall) and 91 (auto-issued vouchers): screens nothing in the app opens, started directly. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MyMallTest {
    @Test
    fun theMallListsItsRowsOpensSalesAndAsksForAMerchantBeforeTheQrCode() {
        val server = startServer()
        try {
            openNewShop()
            val mall = Robolectric.buildActivity(MyMallActivity::class.java).setup().get()
            val rows = rowTexts(recycler(mall))
            assertTrue(rows.toString(), listOf("进入商城", "商城小程序码", "售卖明细", "技术服务费包年", "门店形象视频").all { r -> rows.any { it.contains(r) } })

            mall.tap("商城小程序码") // a new shop has no receiving merchant
            dialogSaying("请先开通收款商户").dismiss()

            mall.tap("售卖明细")
            next(ActivityBillsActivity::class.java)
        } finally {
            server.stop()
        }
    }

    private fun switchOf(activity: IssueVoucherSettingActivity, title: String): CompoundButton {
        val rv = recycler(activity)
        waitUntil { rowTexts(rv).any { it.contains(title) } }
        return rv.getChildAt(rowTexts(rv).indexOfFirst { it.contains(title) }).findViewWithTag("switch")
    }

    @Test
    fun switchingOnIssueAfterBillingIsSavedAndAFailedSaveTurnsTheSwitchBack() {
        val server = startServer()
        try {
            openNewShop()
            val setting = Robolectric.buildActivity(IssueVoucherSettingActivity::class.java).setup().get()
            waitUntil(1000) { false }
            switchOf(setting, "开票后自动发券").isChecked = true
            assertTrue(waitUntil { switchOf(setting, "开票后自动发券").let { it.isEnabled && it.text == "开启" } })

            // reopened: the server's setting is shown
            val again = Robolectric.buildActivity(IssueVoucherSettingActivity::class.java).setup().get()
            assertTrue(waitUntil { switchOf(again, "开票后自动发券").isChecked })
            assertFalse(switchOf(again, "微信收款后发券").isChecked)

            server.stop() // the save fails
            val pay = switchOf(again, "微信收款后发券")
            pay.isChecked = true
            assertTrue(waitUntil(15_000) { switchOf(again, "微信收款后发券").isEnabled })
            assertFalse(switchOf(again, "微信收款后发券").isChecked)
            assertEquals("关闭", switchOf(again, "微信收款后发券").text)
        } finally {
            server.stop()
        }
    }
}
