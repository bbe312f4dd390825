/*
 * Handles Xiaomi push events. An arrived notification is logged and reported to PushDispatcher. A
 * clicked one is reported to the Xiaomi client and logged, then marked read by the msg_id in its
 * JSON content. Finally it either opens the content's url in BrowserActivity while the app is in
 * the foreground, or restarts the app from SplashActivity when it is not.
 */
package com.dortabex.cashier.app.main.push

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import com.dortabex.cashier.app.main.activity.SplashActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.CApp
import org.json.JSONObject
import util.PushDispatcher

// 继承 PushMessageReceiver 的对象会接收到以下方法
class MiPushReceiver : PushMessageReceiver() {

    // 消息送达到客户端的回调， 通知栏消息触达
    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageArrived(context, message)
        LogUtils.i(message)
        PushDispatcher.onPushArrived()
    }

    // 处理消息的点击行为
    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
        MiPushClient.reportMessageClicked(context, message)

        LogUtils.i(
            message?.title,
            message?.content,
            message?.category,
            message?.description,
            message?.extra,
            message?.messageId,
            message?.notifyId

        )
        // A null message has already been reported and logged above; only the read-marking and
        // navigation are skipped.
        if (message == null) return
        // Parse failures are printed and swallowed, so content that is not JSON still reaches the
        // navigation step below.
        try {
            val json = JSONObject(message.content).also {
                val msgId = it.optString("msg_id")
                PushDispatcher.markRead(msgId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // In the background branch every activity is finished and SplashActivity starts fresh, so
        // the url is not opened on that path.
        if (AppUtils.isAppForeground()) {
            try {
                val json = JSONObject(message.content)
                val url = json.optString("url", "")
                // The http prefix check also admits https; a missing url falls back to the default
                // and opens nothing.
                if (url.startsWith("http")) {
                    ActivityUtils.startActivity(
                        Intent(CApp.instance, BrowserActivity::class.java)
                            .putExtra("url", json.optString("url"))
                    )

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            ActivityUtils.finishAllActivities()
            ActivityUtils.startActivity(SplashActivity::class.java)

        }
    }
}
