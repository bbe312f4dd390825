/*
 * Sends one encrypted call to the cashier server and hands the decrypted reply back on the main
 * thread. The constructor fixes the URL path, `addQueryParam` adds to it, and then one of `get`,
 * `delete`, `put`, `post` or `post2` builds the request and passes it to `enqueue`. PUT and POST
 * bodies go out as an encrypted `message` form field. `enqueue` decrypts the reply, records the
 * outcome in an `ApiLogger` entry and calls `complete` with a code: 0 ok, 1 no network, 2 empty
 * reply, 4 error status or bad JSON.
 */
package com.dortabex.cashier.utils

import JfCrypter.JfCrypter
import android.os.Handler
import android.os.Looper
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ApiLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class ApiClient2(private val api:String) {
    private var requestBuilder: Request.Builder? = null
    private var key = "YOUR_ENCRYPTION_KEY"
    /**
     * Kept for the object's whole life, so query parameters pile up and every later request from
     * the same instance carries all of them.
     */
    private var urlBuilder: HttpUrl.Builder?
    private var sign = JfCrypter.md5(Session.getKey())
    init {
        urlBuilder = newUrlBuilder().apply {
            addPathSegments(api)
        }
    }

    private fun newUrlBuilder(): HttpUrl.Builder {
        // The "cashier.server" setting points the app at another server, under /pos
        return HttpUrl.get(System.getProperty("cashier.server")?.let { "$it/pos" } ?: "https://pos-server.example").newBuilder().run {
            addPathSegment("v4.4.2")
        }
    }

    /**
     * Returns this so calls can be chained before the request method.
     */
    fun addQueryParam(k: String, v: String): ApiClient2 {
        urlBuilder?.addQueryParameter(k, v)
        return this
    }

    /**
     * GET and DELETE send only the URL, so any data must go in as query parameters first.
     */
    fun get(complete: (Int, String, Any) -> Unit) {
        requestBuilder = ApiClient.instance.newRequestBuilder().run {
            url(this@ApiClient2.urlBuilder!!.build())
        }
        requestBuilder?.get()
        enqueue(requestBuilder!!, ApiLogger.instance.createLog("GET", api), complete)
    }

    fun delete(complete: (Int, String, Any) -> Unit) {
        requestBuilder = ApiClient.instance.newRequestBuilder().run {
            url(this@ApiClient2.urlBuilder!!.build())
        }
        requestBuilder?.delete()
        enqueue(requestBuilder!!, ApiLogger.instance.createLog("DELETE", api), complete)
    }

    /**
     * The plain `body` is encrypted with `sign` and `key` and sent as the single form field
     * `message`.
     */
    fun put(body: String, complete: (Int, String, Any) -> Unit) {
        requestBuilder = ApiClient.instance.newRequestBuilder().run {
            url(this@ApiClient2.urlBuilder!!.build())
        }
        val it = FormBody.Builder()
        it.add("message", JfCrypter.encrypt(sign, key, body))
        requestBuilder?.put(it.build())
        enqueue(requestBuilder!!, ApiLogger.instance.createLog("PUT", api), complete)
    }

    fun post(body: String, complete: (Int, String, Any) -> Unit) {
        requestBuilder = ApiClient.instance.newRequestBuilder().run {
            url(this@ApiClient2.urlBuilder!!.build())
        }
        val it = FormBody.Builder()
        it.add("message", JfCrypter.encrypt(sign, key, body))
        requestBuilder?.post(it.build())
        enqueue(requestBuilder!!, ApiLogger.instance.createLog("POST", api), complete)
    }

    /**
     * Same as `post`, with no difference in behaviour.
     */
    fun post2(body: String, complete: (Int, String, Any) -> Unit) = post(body, complete)

    /**
     * The HTTP call runs on the client's own thread, and each outcome is posted to the main looper
     * so `complete` and the toasts can touch the UI.
     */
    private fun enqueue(builder: Request.Builder, logEntry: ApiLogger.ApiLogEntry, complete: (Int, String, Any) -> Unit) {
        val client = ApiClient.instance.getHttpClient()
        val req = builder.build()
        client.newCall(req).enqueue(object : Callback{
            // Network failure gives code 1, an empty IP, a duration of -1, an empty JSONObject and
            // a fixed offline message shown as a toast.
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.d(req.url(), e.message)
                Handler(Looper.getMainLooper()).post {
                    logEntry.recordResult(1, "", -1)
                    complete(1, "未连网，只能查看会员结余！", JSONObject())
                    ToastUtils.showShort("未连网，只能查看会员结余！")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // `string()` reads the whole body and can be called only once per response.
                val body = response.body()?.string()
                val ip = response.header("X-Ip", "")?:""
                // A missing or non-numeric X-Duration header is logged as -1.
                val duration = response.header("X-Duration", "-1")?:"-1"
                if (body != null && body.isNotEmpty()) {
                    val decrypt = JfCrypter.decrypt(sign, key, body)
                    val r = req
                    LogUtils.d(r.method(), r.url(), decrypt.length)
                    var res = JSONObject()
                    val successAction = Runnable {
                        logEntry.recordResult(0, ip, duration.toIntOrNull() ?: -1)
                        // Only the reply's `data` value is passed on, or an empty JSONObject when
                        // the reply has none.
                        complete(0, "ok", res.opt("data") ?: JSONObject())
                    }
                    val errorAction = Runnable {
                        logEntry.recordResult(4, ip, duration.toIntOrNull() ?: -1)
                        // The server's `info` text is used as the message, with a fixed fallback
                        // when it is absent.
                        val errMsg = res.optString("info", "数据格式错误")
                        complete(4, errMsg, res)
                        ToastUtils.showShort(errMsg)
                        // When the server reports this exact logout message, the token and user id
                        // are cleared and the app restarts.
                        if (errMsg == "账号已退出"){
                            Session.setToken("")
                            Session.setUserId("")
                            AppUtils.relaunchApp()
                        }
                    }
                    try {
                        res = JSONObject(decrypt)
                    } catch (e: java.lang.Exception) {
                        // a reply that is not valid JSON leaves res empty and ends up on the error path
                    } finally {
                        // Runs whether or not parsing succeeded, so every non-empty reply ends on
                        // exactly one path; `status` must be a true boolean for success.
                        if (res.optBoolean("status", false)) {
                            Handler(Looper.getMainLooper()).post(successAction)
                        } else {
                            Handler(Looper.getMainLooper()).post(errorAction)
                        }
                    }
                } else {
                    // An empty or missing body is treated as a format error with code 2.
                    val r = req
                    LogUtils.d(">>>>>>>>>>>>>>", r.method(), r.url(), body)
                    Handler(Looper.getMainLooper()).post {
                        logEntry.recordResult(2, ip, duration.toIntOrNull() ?: -1)
                        complete(2, "数据格式错误！", JSONObject())
                        ToastUtils.showShort("数据格式错误！")
                    }
                }
            }
        })
    }
}
