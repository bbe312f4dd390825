package lib.kit.app.util

import android.content.Context
import com.dortabex.cashier.utils.WeChatHelper

/** Shares a web link to WeChat: scene 0 a friend, 1 the Moments; done tells whether WeChat took it. */
object WxShare {
    fun shareLink(context: Context, link: String, title: String, desc: String, thumb: String, scene: Int, done: (Boolean) -> Unit) =
        WeChatHelper.shareWebPage(link, title, desc, thumb, scene, done)
}
