package com.dortabex.cashier.utils

import JfCrypter.JfCrypter
import android.os.Handler
import android.os.Looper
import com.fenbenor.data.ApiLogger
import e.g0
import e.i0
import e.j
import e.k
import java.io.IOException
import org.json.JSONObject

class JsonCallback internal constructor(
    private val builder: g0.a,
    private val entry: ApiLogger.ApiLogEntry,
    private val complete: (error: Int, info: String, json: Any) -> Unit
) : k {
    override fun onFailure(call: j, e: IOException) {
        val r = builder.a()
        com.blankj.utilcode.util.k.a(arrayOf(r.h(), e.message))
        Handler(Looper.getMainLooper()).post {
            entry.recordResult(1, "", -1)
            complete(1, "未连网，只能查看会员结余！", JSONObject())
            com.blankj.utilcode.util.q.b("未连网，只能查看会员结余！")
        }
    }

    override fun onResponse(call: j, response: i0) {
        val bodyStr = response.a()?.e()

        val ip = response.a("X-Ip", "") ?: ""
        val xDuration = response.a("X-Duration", "-1") ?: "-1"
        if (bodyStr == null || bodyStr.isEmpty()) {
            val ne = builder.a()
            com.blankj.utilcode.util.k.c(">>>>>>>>>>>>>>", ne.e(), ne.h(), bodyStr)
            Handler(Looper.getMainLooper()).post {
                entry.recordResult(2, ip, xDuration.toIntOrNull() ?: -1)
                complete(2, "数据格式错误！", JSONObject())
                com.blankj.utilcode.util.q.b("数据格式错误！")
            }
            return
        }

        val text = JfCrypter.decrypt(ApiClient.deviceKey, ApiClient.key, bodyStr)

        val ne = builder.a()
        com.blankj.utilcode.util.k.c(ne.e(), ne.h(), text.length)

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
                complete(0, "ok", json.opt("data"))
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                entry.recordResult(4, ip, xDuration.toIntOrNull() ?: -1)
                val info = json.optString("info", "数据格式错误")
                complete(4, info, json)
                com.blankj.utilcode.util.q.b(info)
                // The server reports a logged-out account: clear the stored account and restart
                if (info == "账号已退出") {
                    AccountPrefs.instance.setDevicePhoneNumber("")
                    AccountPrefs.instance.setAccountUuid("")
                    com.blankj.utilcode.util.b.g()
                }
            }
        }
    }
}
