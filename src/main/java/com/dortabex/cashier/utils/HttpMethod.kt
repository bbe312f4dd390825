package com.dortabex.cashier.utils

/**
 * The HTTP methods ApiClient.request sends; methodName is the name written to the API log.
 */
enum class HttpMethod(val methodName: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    DELETE("DELETE")
}
