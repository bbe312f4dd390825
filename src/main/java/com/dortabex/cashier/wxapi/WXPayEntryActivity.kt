/*
 * Receives WeChat payment results. onCreate registers the app id and hands the launching intent to
 * the SDK. onResp then reports success or failure to WeChatHelper's result callback and finishes.
 * Unlike WXEntryActivity, it does not look at the response type.
 */
package com.dortabex.cashier.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.dortabex.cashier.utils.WeChatHelper

class WXPayEntryActivity: Activity(), IWXAPIEventHandler {
    override fun onReq(p0: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        // A null response counts as failure, because the safe call yields null, which is not equal
        // to 0.
        if(resp?.errCode == 0) {
            WeChatHelper.getResultCallback()?.invoke(true)
        }else {
            WeChatHelper.getResultCallback()?.invoke(false)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setFinishOnTouchOutside(false)

        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        api.registerApp("YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }
}
