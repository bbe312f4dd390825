package lib.kit.app.util

import com.dortabex.cashier.utils.ApiClient

/**
 * One GET request of the API with its query parameters; the answer comes as the ApiClient's
 * (state, message, data): state 0 when the server answered with its data.
 */
class ApiRequest(private val path: String) {
    private val params = mutableMapOf<String, String>()

    fun param(key: String, value: String): ApiRequest {
        params[key] = value
        return this
    }

    fun send(complete: (Int, String, Any) -> Unit) = ApiClient.get(path, params, complete)
}
