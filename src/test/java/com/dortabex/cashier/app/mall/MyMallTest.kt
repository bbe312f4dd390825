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
    /** A sale of the shop's mall (of shop sid: the current one by default), as the order WeChat Pay's split leaves on the server. */
    private fun sale(no: Int, buyer: String, amount: Number, at: String, sid: String = "\"SID\"") =
        """"$no":{"sid":$sid,"gid":"g$no","order_no":"$no","amount":$amount,"at":"$at","payee":{"name":"$buyer","phone":"13900000001"}}"""

    @Test
    fun theMallListsItsRowsOpensSalesAndAsksForAMerchantBeforeTheQrCode() {
        var server = startServer()
        try {
            openNewShop()
            server = server.withRows("""{"profit_share_orders":{${sale(5001, "顾客甲", 120, "2026-11-02T10:00:00.000Z")},
                ${sale(5002, "顾客乙", 35.5, "2026-11-03T10:00:00.000Z")}, ${sale(5003, "别店顾客", 99, "2026-11-03T11:00:00.000Z", sid = "1")}}}""")
            val mall = Robolectric.buildActivity(MyMallActivity::class.java).setup().get()
            val rows = rowTexts(recycler(mall))
            assertTrue(rows.toString(), listOf("进入商城", "商城小程序码", "售卖明细", "技术服务费包年", "门店形象视频").all { r -> rows.any { it.contains(r) } })

            mall.tap("商城小程序码") // a new shop has no receiving merchant
            dialogSaying("请先开通收款商户").dismiss()

            mall.tap("售卖明细") // the shop's sales by day, newest first
            val sales = next(ActivityBillsActivity::class.java)
            assertTrue(waitUntil { rowTexts(recycler(sales)).any { it.contains("顾客甲") } })
            val shown = rowTexts(recycler(sales)).filter { it.isNotEmpty() }
            assertEquals(listOf("2026年11月03日", "顾客乙|¥35.50", "2026年11月02日", "顾客甲|¥120.00"), shown)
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
