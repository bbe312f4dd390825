package com.dortabex.cashier.utils

import com.blankj.utilcode.util.ImageUtils
import com.dortabex.cashier.application.CApp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * WeChat Open SDK calls: share, pay and mini-program launch. WeChat answers through the entry
 * activities of package wxapi, which hand the result to the callback kept here.
 */
object WeChatHelper {
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(CApp.instance, APP_ID, false).apply { registerApp(APP_ID) }
    }

    private var resultCallback: ((Boolean) -> Unit)? = null
    private var loginCallback: ((JSONObject) -> Unit)? = null

    fun getResultCallback() = resultCallback
    fun getLoginCallback() = loginCallback

    val isWXAppInstalled: Boolean get() = api.isWXAppInstalled
    @JvmName("isWXAppInstalledFn") fun isWXAppInstalled() = isWXAppInstalled

    /**
     * Pays with the order the server signed ({appid, partnerid, prepayid, package, noncestr,
     * timestamp, sign}); completion gets true once WeChat reports the payment done.
     */
    fun pay(json: JSONObject, completion: (Boolean) -> Unit) {
        val req = PayReq().apply {
            appId = json.optString("appid", APP_ID)
            partnerId = json.optString("partnerid")
            prepayId = json.optString("prepayid")
            packageValue = json.optString("package", "Sign=WXPay")
            nonceStr = json.optString("noncestr")
            timeStamp = json.optString("timestamp")
            sign = json.optString("sign")
        }
        send(req, completion)
    }

    fun launchMiniProgram(req: WXLaunchMiniProgram.Req, completion: () -> Unit) {
        api.sendReq(req)
        completion()
    }

    fun shareText(text: String, scene: Int): Boolean {
        val msg = WXMediaMessage(WXTextObject(text)).apply { description = text }
        return api.sendReq(SendMessageToWX.Req().apply {
            transaction = "text" + System.currentTimeMillis()
            message = msg
            this.scene = scene
        })
    }

    /**
     * Shares a web page to a friend (scene 0) or the timeline (scene 1), with the picture at
     * imgUrl as its thumbnail.
     */
    fun shareWebpageFromUrl(url: String, title: String, desc: String, imgUrl: String, scene: Int, completion: (Boolean) -> Unit) {
        ApiClient.download(imgUrl) { err, data ->
            val msg = WXMediaMessage(WXWebpageObject(url)).apply {
                this.title = title
                description = desc
                if (err == 0) ImageUtils.bytes2Bitmap(data)?.let {
                    // WeChat refuses thumbnails over 32 KB
                    thumbData = ImageUtils.compressByQuality(ImageUtils.scale(it, 150, 150), 30 * 1024L)
                }
            }
            send(SendMessageToWX.Req().apply {
                transaction = "webpage" + System.currentTimeMillis()
                message = msg
                this.scene = scene
            }, completion)
        }
    }

    fun shareWebPage(url: String, title: String, desc: String, imgUrl: String, scene: Int, completion: (Boolean) -> Unit) =
        shareWebpageFromUrl(url, title, desc, imgUrl, scene, completion)

    private fun send(req: com.tencent.mm.opensdk.modelbase.BaseReq, completion: (Boolean) -> Unit) {
        resultCallback = completion
        // Without WeChat the request goes nowhere and no answer comes back
        if (!api.sendReq(req)) {
            resultCallback = null
            completion(false)
        }
    }
}
