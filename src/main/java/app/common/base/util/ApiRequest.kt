package app.common.base.util

import com.dortabex.cashier.utils.ApiClient2

/**
 * A save request to the second API server: the JSON text goes as the body of a PUT to path.
 */
class ApiRequest(private val path: String) {
    fun send(body: String, completion: (Int, String, Any) -> Unit) {
        ApiClient2(path).put(body, completion)
    }
}
