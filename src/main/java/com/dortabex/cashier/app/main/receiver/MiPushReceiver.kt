/*
 * Handles MiPush notification events: when a notification arrives it asks NotificationHelper to
 * fetch the app's messages. When one is tapped, it reports the click to the push SDK and parses
 * the message content as JSON to report its msg_id as read. It then either opens the payload's url
 * in BrowserActivity, if the app is in the foreground, or clears the task and restarts at
 * BootActivity.
 */
package com.dortabex.cashier.app.main.receiver

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.NotificationHelper
import org.json.JSONObject

// 处理小米推送
class MiPushReceiver : PushMessageReceiver() {
    /**
     * Only triggers a message fetch; the arrived message itself is not inspected here.
     */
    override fun onNotificationMessageArrived(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageArrived(context, message)
        NotificationHelper.fetchAppMessages()
    }

    override fun onNotificationMessageClicked(context: Context?, message: MiPushMessage?) {
        super.onNotificationMessageClicked(context, message)
        MiPushClient.reportMessageClicked(context, message);
        LogUtils.d(
            message?.title,
            message?.content,
            message?.category,
            message?.description,
            message?.extra,
            message?.messageId,
            message?.notifyId
        )
        try {
            // The content is expected to be a JSON object; if parsing fails the exception is
            // caught and printed, so the navigation step below still runs.
            val obj = JSONObject(message?.content)
            NotificationHelper.reportMessageRead(obj.optString("msg_id"), {/*nothing*/ })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only when the app is in the foreground is a URL from the payload opened. Otherwise the app is restarted
        // at BootActivity.
        if (AppUtils.isAppForeground()) {
            try {
                val obj = JSONObject(message?.content)
                val url = obj.optString("url", "")
                // The url must begin with http, which also covers https; a missing url defaults to
                // an empty string, so nothing is opened.
                if (url.startsWith("http")) {
                    ActivityUtils.startActivity(
                        Intent(
                            CApp.instance,
                            BrowserActivity::class.java
                        ).putExtra("url", obj.optString("url"))
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // Finishing every activity first leaves BootActivity as the only screen in the task.
            ActivityUtils.finishAllActivities()
            ActivityUtils.startActivity(BootActivity::class.java)
        }
    }
}
