/*
 * Handles the replies to ApiClient's asynchronous calls: it decrypts the body, parses it as JSON
 * and hands one result to complete on the main thread, recording the same code in the log entry.
 * The codes are 1 for a network failure, 2 for a missing or empty body, 4 when status is not true
 * or the text does not parse, and 0 for success with only the "data" member. Each failure path
 * also shows a toast. An HTTP error status is not checked, so its body goes through the same
 * decrypting and parsing.
 */
package com.dortabex.cashier.utils

import JfCrypter.JfCrypter
import android.os.Handler
import android.os.Looper
import com.fenbenor.data.ApiLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import org.json.JSONObject

class JsonCallback internal constructor(
    private val builder: Request.Builder,
    private val entry: ApiLogger.ApiLogEntry,
    private val complete: (error: Int, info: String, json: Any) -> Unit
) : Callback {
    /**
     * Runs on an OkHttp worker thread, so the log entry, the callback and the toast are posted to
     * the main looper and callers may touch views.
     */
    override fun onFailure(call: Call, e: IOException) {
        val r = builder.build()
        com.blankj.utilcode.util.LogUtils.d(arrayOf(r.url(), e.message))
        Handler(Looper.getMainLooper()).post {
            entry.recordResult(1, "", -1)
            complete(1, "未连网，只能查看会员结余！", JSONObject())
            com.blankj.utilcode.util.ToastUtils.showShort("未连网，只能查看会员结余！")
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // string() reads and closes the body, and a null body is treated like an empty one.
        val bodyStr = response.body()?.string()

        val ip = response.header("X-Ip", "") ?: ""
        val xDuration = response.header("X-Duration", "-1") ?: "-1"
        if (bodyStr == null || bodyStr.isEmpty()) {
            val ne = builder.build()
            com.blankj.utilcode.util.LogUtils.d(">>>>>>>>>>>>>>", ne.method(), ne.url(), bodyStr)
            Handler(Looper.getMainLooper()).post {
                entry.recordResult(2, ip, xDuration.toIntOrNull() ?: -1)
                complete(2, "数据格式错误！", JSONObject())
                com.blankj.utilcode.util.ToastUtils.showShort("数据格式错误！")
            }
            return
        }

        val text = JfCrypter.decrypt(ApiClient.deviceKey, ApiClient.key, bodyStr)

        val ne = builder.build()
        com.blankj.utilcode.util.LogUtils.d(ne.method(), ne.url(), text.length)

        // A parse failure leaves json empty, so dispatch sees status as false and falls back to
        // the default info text.
        var json = JSONObject()
        try {
            json = JSONObject(text)
        } catch (ignore: Exception) {
        } finally {
            dispatch(json, ip, xDuration)
        }
    }

    private fun dispatch(json: JSONObject, ip: String, xDuration: String) {
        if (json.optBoolean("status", false)) {
            Handler(Looper.getMainLooper()).post {
                entry.recordResult(0, ip, xDuration.toIntOrNull() ?: -1)
                complete(0, "ok", json.opt("data") ?: JSONObject())
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                entry.recordResult(4, ip, xDuration.toIntOrNull() ?: -1)
                val info = json.optString("info", "数据格式错误")
                complete(4, info, json)
                com.blankj.utilcode.util.ToastUtils.showShort(info)
                // The server reports a logged-out account: clear the stored account and restart
                if (info == "账号已退出") {
                    // Only an exact match on info triggers this; the phone number and account uuid
                    // are cleared before the relaunch, so the app restarts with no stored account.
                    AccountPrefs.instance.setDevicePhoneNumber("")
                    AccountPrefs.instance.setAccountUuid("")
                    com.blankj.utilcode.util.AppUtils.relaunchApp()
                }
            }
        }
    }
}
