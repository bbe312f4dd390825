package com.dortabex.cashier.app.main.receiver

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.a_2
import com.blankj.utilcode.util.b_2
import com.blankj.utilcode.util.LogUtils
import com.xiaomi.mipush.sdk.e_2
import com.xiaomi.mipush.sdk.i
import com.xiaomi.mipush.sdk.m
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.NotificationHelper
import org.json.JSONObject

// 处理小米推送
class MiPushReceiver : m() {
    /**
     * Each arriving push triggers a re-fetch of the app's messages.
     */
    override fun a(context: Context?, message: i?) {
        super.a(context, message)
        NotificationHelper.fetchAppMessages()
    }

    override fun b(context: Context?, message: i?) {
        super.b(context, message)
        e_2.a(context, message);
        LogUtils.d(
            message?.j(),
            message?.c(),
            message?.b(),
            message?.d(),
            message?.e(),
            message?.f(),
            message?.g()
        )
        try {
            // The payload is read as JSON. If parsing fails, the stack trace is printed and no
            // read report is sent.
            val obj = JSONObject(message?.c())
            NotificationHelper.reportMessageRead(obj.optString("msg_id"), {/*nothing*/ })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only when b_2.f() holds is a URL from the payload opened. Otherwise the app is restarted
        // at BootActivity.
        if (b_2.f()) {
            try {
                val obj = JSONObject(message?.c())
                val url = obj.optString("url", "")
                // The empty default fails this test, so a payload without a URL opens nothing.
                // Both http and https links pass.
                if (url.startsWith("http")) {
                    a_2.b(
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
            a_2.a()
            a_2.a(BootActivity::class.java)
        }
    }
}
