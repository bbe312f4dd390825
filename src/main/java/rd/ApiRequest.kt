package rd

import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.blankj.utilcode.util.ActivityUtils

/**
 * One GET request of the API, answered with the JSON text of the reply's data, or null when the
 * server reports an error (its message is shown) or the request fails.
 */
class ApiRequest(private val path: String) {
    private val params = mutableMapOf<String, String>()

    fun param(key: String, value: String): ApiRequest {
        params[key] = value
        return this
    }

    fun addParam(key: String, value: String) = param(key, value)

    fun send(complete: (String?) -> Unit) {
        ApiClient.get(path, params) { code, info, data ->
            if (code == 0) {
                complete(data.toString())
            } else {
                ActivityUtils.getTopActivity()?.let { DialogUtils.showAlert(it, info) }
                complete(null)
            }
        }
    }

    // The other verbs, answered the same way: the reply's data as JSON text, or null.
    fun get(complete: (String?) -> Unit) = send(complete)
    fun fetch(complete: (String?) -> Unit) = send(complete)

    fun post(body: String, complete: (String?) -> Unit) {
        ApiClient.post(path, org.json.JSONObject(body.ifEmpty { "{}" }), reply(complete))
    }

    fun postJson(body: String, complete: (String?) -> Unit) = post(body, complete)

    fun put(body: String, complete: (String?) -> Unit) {
        ApiClient.put(path, org.json.JSONObject(body.ifEmpty { "{}" }), reply(complete))
    }

    fun delete(complete: (String?) -> Unit) {
        ApiClient.delete(path, params, reply(complete))
    }

    private fun reply(complete: (String?) -> Unit): (Int, String, Any) -> Unit = { code, info, data ->
        if (code == 0) {
            complete(data.toString())
        } else {
            ActivityUtils.getTopActivity()?.let { DialogUtils.showAlert(it, info) }
            complete(null)
        }
    }
}
