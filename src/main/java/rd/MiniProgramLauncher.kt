package rd

import com.dortabex.cashier.application.CApp
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Opens pages of the shop's WeChat mini program (and WeChat sign-in) through the WeChat Open SDK.
 * The result callback gets false when WeChat is not installed or refuses the request.
 */
object MiniProgramLauncher {
    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    /** The mini program's original id (placeholder, as in the rest of the app). */
    private const val USER_NAME = "gh_xxxxxxxxxxxx"
    private val wx: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(CApp.instance, APP_ID, false).apply { registerApp(APP_ID) }
    }
    private var authCallback: ((SendAuth.Resp) -> Unit)? = null

    fun api(): IWXAPI = wx

    fun checkInstalled(): Boolean = wx.isWXAppInstalled

    fun launch(path: String, result: (Boolean) -> Unit) = launch(path, USER_NAME, result)

    fun open(path: String, result: (Boolean) -> Unit) = launch(path, result)

    fun launch(path: String, userName: String, result: (Boolean) -> Unit) {
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName
        req.path = path
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        result(checkInstalled() && wx.sendReq(req))
    }

    /** Asks WeChat to sign in; the entry activity hands WeChat's answer to onResp. */
    fun requestAuth(callback: (SendAuth.Resp) -> Unit) {
        authCallback = callback
        wx.sendReq(SendAuth.Req().apply { scope = "snsapi_userinfo"; state = "cashier" })
    }

    fun onResp(resp: BaseResp) {
        if (resp is SendAuth.Resp) authCallback?.invoke(resp).also { authCallback = null }
    }
}
