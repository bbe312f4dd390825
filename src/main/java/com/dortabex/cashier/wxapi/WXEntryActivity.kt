/*
 * Receives WeChat SDK callbacks. onCreate registers the app id and passes the launching intent to
 * handleIntent, which dispatches the response to onResp here. Share results reach WeChatHelper's
 * result callback as a boolean. Sign-in results reach its login callback as a JSON object with err
 * and code, and are also forwarded to MiniProgramLauncher. Response type 19 opens two shop
 * screens. The activity finishes after every response, so it lives for only one round trip.
 */
package com.dortabex.cashier.wxapi

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dortabex.cashier.app.plugin.shopAlliance.activity.PluginShopAllianceActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.utils.WeChatHelper
import org.json.JSONObject
import rd.MiniProgramLauncher

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onReq(baseReq: BaseReq?) {}
    override fun onResp(resp: BaseResp?) {
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                resp as SendMessageToWX.Resp
                // errCode 0 reports true; any nonzero code reports false, and if no callback is
                // registered the result is dropped.
                if(resp.errCode == 0) {
                    WeChatHelper.getResultCallback()?.invoke(true)
                }else {
                    WeChatHelper.getResultCallback()?.invoke(false)
                }
            }
            ConstantsAPI.COMMAND_SENDAUTH -> {
                if (resp is SendAuth.Resp) {
                    val o = JSONObject()
                    o.put("err", resp.errCode)
                    o.put("code", resp.code)
                    WeChatHelper.getLoginCallback()?.invoke(o)
                    // The same sign-in response goes to both listeners: WeChatHelper gets a JSON
                    // copy and MiniProgramLauncher gets the raw object.
                    MiniProgramLauncher.onResp(resp) // the sign-in FundWXActivity asked for (MiniProgramLauncher.requestAuth)
                }
            }
            19 -> {
                // ShopActivity starts first so it sits beneath PluginShopAllianceActivity in the
                // back stack; the second screen opens with a scene transition.
                startActivity(Intent(this, ShopActivity::class.java))
                startActivity(Intent(this, PluginShopAllianceActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                )
            }
        }
        // Runs for every response type, including ones no branch handles.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFinishOnTouchOutside(false)
        // The transparent background keeps this short-lived activity from showing anything of its
        // own.
        findViewById<View>(android.R.id.content).setBackgroundColor(Color.TRANSPARENT)

        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }
}
