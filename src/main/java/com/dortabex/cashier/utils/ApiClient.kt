/*
 * Builds and sends the app's API requests over one shared OkHttp client whose host lookups go
 * through HostResolver. Every API request starts from newRequestBuilder's device, account and shop
 * headers and newUrlBuilder's server base plus a fixed path segment. GET and DELETE carry their
 * parameters in the query string, while PUT, POST and PATCH send the JSON encrypted into a single
 * "message" form field. The asynchronous helpers hand the call to JsonCallback through enqueue,
 * while request runs the call blocking and parses the decrypted reply itself. Both paths open an
 * ApiLogger entry first, record the outcome in it, and report through a callback taking an error
 * code, an info string and a payload, with 0 meaning success; download skips the headers and
 * logging and returns raw bytes through DownloadCallback.
 */
package com.dortabex.cashier.utils

import JfCrypter.JfCrypter
import com.fenbenor.data.ApiLogger
import com.fenbenor.data.ShopRepository
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object ApiClient {
    /**
     * Returns the object itself, so ApiClient.instance.x and ApiClient.x reach the same state.
     */
    val instance get() = this

    internal val key = "YOUR_API_KEY"
    /**
     * Computed once, when the object is first used, from the device id stored at that moment; it
     * is internal so JsonCallback can decrypt with the same pair as the requests here encrypt
     * with.
     */
    internal val deviceKey: String = JfCrypter.md5(AccountPrefs.instance.getDeviceId())

    /**
     * Single shared client: OkHttp retries connection failures, a connect waits up to 5 seconds
     * and each read up to 15 seconds.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .dns(HostResolver)
        .build()

    fun getHttpClient(): OkHttpClient = httpClient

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
            .addPathSegments(api)
            .also {
                // A null map becomes empty, so the URL then carries only the api path.
                val m = map ?: mutableMapOf<String, String>()
                val entries = m.entries
                // Iterate the entries
                for ((key, value) in entries) {
                    it.addQueryParameter(key, value)
                }
            }.build()
        builder.url(url)
            .get()

        // The entry is opened before sending and travels with the call so JsonCallback can record
        // the outcome together with the server's X-Ip and X-Duration headers.
        val entry = ApiLogger.instance.createLog("GET", api)
        enqueue(builder, entry, complete)
    }

    fun put(
        api: String,
        data: JSONObject,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()

        val url = newUrlBuilder().addPathSegments(api).build()
        builder.url(url)

        // The whole object is serialised and encrypted with deviceKey and key, so the server gets
        // one form field rather than a JSON body.
        val message = JfCrypter.encrypt(deviceKey, key, data.toString())
        val requestBody = FormBody.Builder()
            .add("message", message)
            .build()

        builder.put(requestBody)

        val entry = ApiLogger.instance.createLog("PUT", api)
        enqueue(builder, entry, complete)
    }

    /**
     * Blocking variant: execute() runs on the calling thread, so Android forbids calling it from
     * the main thread, and complete runs on that same thread instead of being posted to the main
     * looper.
     */
    fun request(
        method: HttpMethod,
        api: String,
        obj: JSONObject?,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        try {
            val entry = ApiLogger.instance.createLog(method.methodName, api)
            val req = buildRequest(method, api, obj)
            val call = httpClient.newCall(req.build())
            val res = call.execute()
            val body = res.body()

            // Missing headers fall back to "" and "-1", and a non-numeric X-Duration is recorded
            // as -1.
            val ip = res.header("X-Ip", "") ?: ""
            val xDuration = res.header("X-Duration", "-1") ?: "-1"
            // An HTTP error status or a missing body gives error 1 with empty info and payload,
            // and the response is closed because its body is never read.
            if (!res.isSuccessful() || body == null) {
                entry.recordResult(1, ip, xDuration.toIntOrNull() ?: -1)
                res.close()
                return complete(1, "", "")
            }

            // string() reads and closes the body, and the text is decrypted before it is parsed.
            val text = JfCrypter.decrypt(deviceKey, key, body.string())
            // Starts empty so that a parse failure leaves an object without "status", which takes
            // the error-4 branch with the default info text.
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
                    // Only the "data" member is passed on, or an empty object if it is absent; for
                    // example a reply of {"status":true,"data":[1]} gives complete(0, "ok", [1]).
                    complete(0, "ok", json.opt("data") ?: JSONObject())
                    entry.recordResult(0, ip, xDuration.toIntOrNull() ?: -1)
                }
            }
        } catch (e: Exception) {
            // Network and other exceptions report error 1 with the exception's message, and no
            // result is recorded in the log entry.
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

        val url = newUrlBuilder().addPathSegments(api).build()
        builder.url(url)

        val message = JfCrypter.encrypt(deviceKey, key, data.toString())
        val requestBody = FormBody.Builder()
            .add("message", message)
            .build()

        builder.post(requestBody)

        val entry = ApiLogger.instance.createLog("POST", api)
        enqueue(builder, entry, complete)
    }

    fun patch(
        api: String,
        data: JSONObject,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        val builder = newRequestBuilder()

        val url = newUrlBuilder().addPathSegments(api).build()
        builder.url(url)

        val message = JfCrypter.encrypt(deviceKey, key, data.toString())
        val requestBody = FormBody.Builder()
            .add("message", message)
            .build()

        builder.patch(requestBody)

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
            .addPathSegments(api)
            .also {
                val m = map ?: emptyMap<String, String>()
                val entries = m.entries
                // Iterate the entries
                for ((key, value) in entries) {
                    it.addQueryParameter(key, value)
                }
            }.build()
        builder.url(url)
            .delete()

        val entry = ApiLogger.instance.createLog("DELETE", api)
        enqueue(builder, entry, complete)
    }

    // Sends the request and offers a retry dialog when it fails
    fun query(
        api: String,
        query: Map<String, String>,
        ok: (json: Any) -> Unit
    ) {
        // Sends the map as query parameters of a DELETE to api; RetryCallback reissues this same
        // query with the same ok when it fails.
        delete(api, query, RetryCallback(ok, api, query))
    }

    /**
     *
     * Utils
     *
     */
    private fun enqueue(
        builder: Request.Builder,
        entry: ApiLogger.ApiLogEntry,
        complete: (error: Int, info: String, json: Any) -> Unit
    ) {
        // The builder goes along as well so JsonCallback can rebuild the request and log its
        // method and URL.
        httpClient.newCall(builder.build()).enqueue(JsonCallback(builder, entry, complete))
    }

    /**
     * Plain GET of an absolute url with none of the API headers and no log entry; the bytes reach
     * completion on the main thread.
     */
    fun download(
        url: String,
        completion: (error: Int, data: ByteArray) -> Unit
    ) {
        val builder = Request.Builder()
        builder.get()
            .url(url)
        val request = builder.build()
        httpClient.newCall(request).enqueue(DownloadCallback(completion))
    }

    /**
     * Builds the request for request() the way the get, delete, put, post and patch helpers do.
     * For GET and DELETE, each JSON value becomes a query string through optString. A null obj
     * adds no parameters there, and for the body methods it encrypts the text "null".
     */
    private fun buildRequest(
        method: HttpMethod,
        api: String,
        obj: JSONObject?
    ): Request.Builder {
        val builder = newRequestBuilder()
        val urlBuilder = newUrlBuilder().addPathSegments(api)
        when (method) {
            HttpMethod.GET -> {
                obj?.keys()?.apply {
                    while (hasNext()) {
                        val k = next()
                        urlBuilder.addQueryParameter(k, obj?.optString(k, "") ?: "")
                    }
                }
                builder.url(urlBuilder.build())
                    .get()
            }
            HttpMethod.DELETE -> {
                obj?.keys()?.apply {
                    while (hasNext()) {
                        val k = next()
                        urlBuilder.addQueryParameter(k, obj?.optString(k, "") ?: "")
                    }
                }
                builder.url(urlBuilder.build())
                    .delete()
            }
            else -> {
                val message =
                    JfCrypter.encrypt(deviceKey, ApiClient.key, obj?.toString() ?: "null")

                val rb = FormBody.Builder()
                    .add("message", message)
                    .build()

                when (method) {
                    HttpMethod.PATCH -> {
                        builder.url(urlBuilder.build())
                            .patch(rb)
                    }
                    HttpMethod.POST -> {
                        builder.url(urlBuilder.build())
                            .post(rb)
                    }
                    HttpMethod.PUT -> {
                        builder.url(urlBuilder.build())
                            .put(rb)
                    }
                    else -> {
                    }
                }
            }
        }
        return builder
    }

    /**
     * The headers are read on every call, so the account uuid and active shop reflect the moment
     * the request is built; with no active shop X-SID is "0".
     */
    fun newRequestBuilder(): Request.Builder {
        val builder = Request.Builder()
        builder.addHeader("Model", android.os.Build.MODEL)
        builder.addHeader("Brand", android.os.Build.BRAND)
        builder.addHeader("User-Agent", "Cashier/4.4.23")
        builder.addHeader("X-DID", AccountPrefs.instance.getDeviceId())
        builder.addHeader("X-AID", "YOUR_WX_APP_ID")

        builder.addHeader("X-ACID", AccountPrefs.instance.getAccountUuid())
        val sid = ShopRepository.getActiveShop()?.sid?.toString() ?: "0"
        builder.addHeader("X-SID", sid)
        builder.addHeader("X-VERSION-CODE", "79")
        builder.addHeader("X-VERSION", "4.4.23")
        builder.addHeader("X-SYSTEM", "Android")
        builder.addHeader("X-SYSTEM-VERSION", android.os.Build.VERSION.RELEASE)
        return builder
    }

    /**
     * The base URL is read from JfCrypter.server() on every call and followed by a fixed version
     * segment, with the api segments appended after it; HttpUrl.get throws if the string is not a
     * valid http or https URL.
     */
    private fun newUrlBuilder(): HttpUrl.Builder {
        // The "cashier.server" setting (JfCrypter.server()) points the app at another server
        return HttpUrl.get(JfCrypter.server()).newBuilder().apply {
            addPathSegment("v4.4.2")
        }
    }
}
