package com.dortabex.cashier.utils

import JfCrypter.JfCrypter
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ApiLogger
import com.fenbenor.data.ShopRepository
import e.d0
import e.g0
import java.util.concurrent.TimeUnit
import org.acra.ACRA
import org.json.JSONObject

object ApiClient {
    val instance get() = this

    internal val key = "YOUR_API_KEY"
    internal val deviceKey: String = JfCrypter.md5(AccountPrefs.instance.getDeviceId())

    init {
        ACRA.init(CApp.instance)
    }

    private val httpClient: d0 = d0.b()
        .a(true)
        .a(5L, TimeUnit.SECONDS)
        .b(15L, TimeUnit.SECONDS)
        .a(HostResolver)
        .a()

    fun getHttpClient(): d0 = httpClient

    /**
     * HTTP methods
     */
    fun get(
        api: String,
        map: Map<String, String>?,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()
        val url = newUrlBuilder()
            .b(api)
            .also {
                val m = map ?: mutableMapOf<String, String>()
                val entries = m.entries
                // Iterate the entries
                for ((key, value) in entries) {
                    it.a(key, value)
                }
            }.a()
        builder.a(url)
            .c()

        val entry = ApiLogger.instance.createLog("GET", api)
        enqueue(builder, entry, complete)
    }

    fun put(
        api: String,
        data: JSONObject,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()

        val url = newUrlBuilder().b(api).a()
        builder.a(url)

        val message = JfCrypter.encrypt(deviceKey, key, data.toString())
        val requestBody = e.x.a()
            .a("message", message)
            .a()

        builder.d(requestBody)

        val entry = ApiLogger.instance.createLog("PUT", api)
        enqueue(builder, entry, complete)
    }

    fun request(
        method: HttpMethod,
        api: String,
        obj: JSONObject?,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        try {
            val entry = ApiLogger.instance.createLog(method.methodName, api)
            val req = buildRequest(method, api, obj)
            val call = httpClient.a(req.a())
            val res = call.e()
            val body = res.a()

            val ip = res.a("X-Ip", "") ?: ""
            val xDuration = res.a("X-Duration", "-1") ?: "-1"
            if (!res.f() || body == null) {
                entry.recordResult(1, ip, xDuration.toIntOrNull() ?: -1)
                return complete(1, "", "")
            }

            val text = JfCrypter.decrypt(deviceKey, key, body.e())
            var json = JSONObject()
            try {
                json = JSONObject(text)
            } catch (e: Exception) {
            } finally {
                // An unparseable body is handled like a response without a true status
                if (!json.optBoolean("status", false)) {
                    entry.recordResult(4, ip, xDuration.toIntOrNull() ?: -1)
                    val info = json.optString("info", "数据格式错误")
                    complete(4, info, json)
                } else {
                    complete(0, "ok", json.opt("data"))
                    entry.recordResult(0, ip, xDuration.toIntOrNull() ?: -1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            complete(1, e.localizedMessage ?: "", "")
        }
    }

    fun post(
        api: String,
        data: JSONObject,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()

        val url = newUrlBuilder().b(api).a()
        builder.a(url)

        val message = JfCrypter.encrypt(deviceKey, key, data.toString())
        val requestBody = e.x.a()
            .a("message", message)
            .a()

        builder.c(requestBody)

        val entry = ApiLogger.instance.createLog("POST", api)
        enqueue(builder, entry, complete)
    }

    fun patch(
        api: String,
        data: JSONObject,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()

        val url = newUrlBuilder().b(api).a()
        builder.a(url)

        val message = JfCrypter.encrypt(deviceKey, key, data.toString())
        val requestBody = e.x.a()
            .a("message", message)
            .a()

        builder.b(requestBody)

        val entry = ApiLogger.instance.createLog("PATCH", api)
        enqueue(builder, entry, complete)
    }

    fun delete(
        api: String,
        map: Map<String, String>?,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()
        val url = newUrlBuilder()
            .b(api)
            .also {
                val m = map ?: emptyMap<String, String>()
                val entries = m.entries
                // Iterate the entries
                for ((key, value) in entries) {
                    it.a(key, value)
                }
            }.a()
        builder.a(url)
            .b()

        val entry = ApiLogger.instance.createLog("DELETE", api)
        enqueue(builder, entry, complete)
    }

    // Sends the request and offers a retry dialog when it fails
    fun query(
        api: String,
        query: Map<String, String>,
        ok: (json: Any) -> Unit
    ) {
        delete(api, query, RetryCallback(ok, api, query))
    }

    /**
     *
     * Utils
     *
     */
    private fun enqueue(
        builder: g0.a,
        entry: ApiLogger.ApiLogEntry,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        httpClient.a(builder.a()).a(JsonCallback(builder, entry, complete))
    }

    fun download(
        url: String,
        completion: (error: Int, data: ByteArray) -> Unit
    ) {
        val builder = g0.a()
        builder.c()
            .b(url)
        val request = builder.a()
        httpClient.a(request).a(DownloadCallback(completion))
    }

    private fun buildRequest(
        method: HttpMethod,
        api: String,
        obj: JSONObject?
    ): g0.a {
        val builder = newRequestBuilder()
        val urlBuilder = newUrlBuilder().b(api)
        when (method) {
            HttpMethod.GET -> {
                obj?.keys()?.apply {
                    while (hasNext()) {
                        val k = next()
                        urlBuilder.a(k, obj?.optString(k, "") ?: "")
                    }
                }
                builder.a(urlBuilder.a())
                    .c()
            }
            HttpMethod.DELETE -> {
                obj?.keys()?.apply {
                    while (hasNext()) {
                        val k = next()
                        urlBuilder.a(k, obj?.optString(k, "") ?: "")
                    }
                }
                builder.a(urlBuilder.a())
                    .b()
            }
            else -> {
                val message =
                    JfCrypter.encrypt(deviceKey, ApiClient.key, obj?.toString() ?: "null")

                val rb = e.x.a()
                    .a("message", message)
                    .a()

                when (method) {
                    HttpMethod.PATCH -> {
                        builder.a(urlBuilder.a())
                            .b(rb)
                    }
                    HttpMethod.POST -> {
                        builder.a(urlBuilder.a())
                            .c(rb)
                    }
                    HttpMethod.PUT -> {
                        builder.a(urlBuilder.a())
                            .d(rb)
                    }
                    else -> {
                    }
                }
            }
        }
        return builder
    }

    fun newRequestBuilder(): g0.a {
        val builder = g0.a()
        builder.a("Model", android.os.Build.MODEL)
        builder.a("Brand", android.os.Build.BRAND)
        builder.a("User-Agent", "Cashier/4.4.23")
        builder.a("X-DID", AccountPrefs.instance.getDeviceId())
        builder.a("X-AID", "YOUR_WX_APP_ID")

        builder.a("X-ACID", AccountPrefs.instance.getAccountUuid())
        val sid = ShopRepository.getActiveShop()?.sid?.toString() ?: "0"
        builder.a("X-SID", sid)
        builder.a("X-VERSION-CODE", "79")
        builder.a("X-VERSION", "4.4.23")
        builder.a("X-SYSTEM", "Android")
        builder.a("X-SYSTEM-VERSION", android.os.Build.VERSION.RELEASE)
        return builder
    }

    private fun newUrlBuilder(): e.a0.a {
        return e.a0.a().apply {
            f("https")
            d("api.service.example")
            a("v4.4.2")
        }
    }
}
