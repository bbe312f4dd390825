package com.dortabex.cashier.app.shop

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.widget.Button
import app.ui.ids.ViewIds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.shopAlliance.activity.PluginShopAllianceActivity
import com.dortabex.cashier.app.shop.activity.CloudStorageActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.app.shop.fund.FundWXActivity
import com.dortabex.cashier.app.shop.fund.FundWithdrawActivity
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.startedIntent
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.wxapi.WXEntryActivity
import com.dortabex.cashier.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Job 103: WeChat's answers reach the app through its exported entry screens (wxapi), as WeChat's OpenSDK sends
 * them; WeChat itself is a host, played here by the test.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp") // a tall phone: the whole 门店 list shows
class WeChatCallbackTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private val packages = """{
      "trade_packages": {"1": {"pid": 1, "title": "一年云存储", "desc": "365天", "price": 360.0}},
      "trade_supports": {"1": {"title": "数据云端备份", "desc": "换手机不丢数据"}}
    }"""

    /** WeChat on this phone: its package, naming its pay screen in its metadata as the OpenSDK reads it. */
    private fun installWeChat() = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        applicationInfo = ApplicationInfo().apply {
            packageName = "com.tencent.mm"
            metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI") }
        }
    })

    /**
     * WeChat answers: the intent its OpenSDK sends to the app's entry screen cls, carrying resp; the screen as Android
     * runs one that finishes in onCreate: created only.
     */
    private fun <T : Activity> weChatAnswers(cls: Class<T>, resp: BaseResp): T {
        val weChat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        MMessageActV2.send(weChat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = cls.name
            launchMode = 1
            bundle = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        return Robolectric.buildActivity(cls, startedIntent(cls)).create().get()
    }

    /** A new shop's 门店 tab → 云存储 → the pay button: the pay request the app hands to WeChat. */
    private fun payForCloudStorage(server: Server): Pair<CloudStorageActivity, Intent> {
        installWeChat()
        val shop = openNewShop()
        shop.openTab(R.id.shop_nav_shop)
        shop.tap("云存储")
        val cloud = next(CloudStorageActivity::class.java)
        cloud.expect("一年云存储")
        cloud.findViewById<Button>(ViewIds.button).performClick()
        var req: Intent? = null
        assertTrue("no pay request to WeChat", waitUntil {
            req = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.packageName == "com.tencent.mm" }; req != null
        })
        val trade = server.table("trades").entrySet().single().value.asJsonObject
        assertEquals("wx" + trade.get("tid").asInt, req!!.getStringExtra("_wxapi_payreq_prepayid")) // the order the server made
        return cloud to req!!
    }

    @Test
    fun aFinishedPaymentIsHandedBackAndTheCloudStorageScreenCloses() {
        val server = startServer(packages)
        try {
            val (cloud, req) = payForCloudStorage(server)
            val entry = weChatAnswers(WXPayEntryActivity::class.java, PayResp().apply {
                errCode = BaseResp.ErrCode.ERR_OK; prepayId = req.getStringExtra("_wxapi_payreq_prepayid")
            })
            assertTrue(entry.isFinishing)
            assertTrue(waitUntil { cloud.isFinishing }) // paid: synced, success shown, back to the shop
        } finally {
            server.stop()
        }
    }

    @Test
    fun aCancelledPaymentIsToldAndTheScreenStays() {
        val server = startServer(packages)
        try {
            val (cloud, req) = payForCloudStorage(server)
            val told = toastOf {
                weChatAnswers(WXPayEntryActivity::class.java, PayResp().apply {
                    errCode = BaseResp.ErrCode.ERR_USER_CANCEL; prepayId = req.getStringExtra("_wxapi_payreq_prepayid")
                })
            }
            assertEquals("支付失败", told)
            waitUntil(1500) { false }
            assertFalse(cloud.isFinishing)
        } finally {
            server.stop()
        }
    }

    @Test
    fun aWeChatSignInLinksTheWalletToTheWeChatAccount() {
        val server = startServer()
        try {
            openNewShop()
            val withdraw = Robolectric.buildActivity(FundWithdrawActivity::class.java, Intent(app, FundWithdrawActivity::class.java)).setup().get()
            shadowOf(withdraw).clickMenuItem(1) // 关联微信
            val link = next(FundWXActivity::class.java)
            link.tap("点击前往微信")
            weChatAnswers(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "WXCODE1"; state = "cashier" })
            link.expect("微信账号") // the server bound the account WeChat signed in
        } finally {
            server.stop()
        }
    }

    @Test
    fun returningFromTheMiniProgramOpensTheShopAndItsAlliance() {
        val entry = weChatAnswers(WXEntryActivity::class.java, WXLaunchMiniProgram.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; extMsg = "" })
        assertTrue(entry.isFinishing)
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList().reversed()
        assertEquals(listOf(ShopActivity::class.java.name, PluginShopAllianceActivity::class.java.name), started) // the alliance on top
    }
}
