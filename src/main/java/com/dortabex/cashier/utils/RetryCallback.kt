package com.dortabex.cashier.utils

import com.dortabex.cashier.R

internal class RetryCallback(
    private val ok: (json: Any) -> Unit,
    private val api: String,
    private val query: Map<String, String>
) : (error: Int, info: String, json: Any) -> Unit {
    override fun invoke(
        error: Int,
        info: String,
        json: Any
    ) {
        if (error != 0) {
            android.support.v7.app.d.a(com.blankj.utilcode.util.a.c(), R.style.CDialog)
                .a(info)
                .a(false)
                .b("重试") { _, _ -> ApiClient.query(api, query, ok) }
                .a()
                .show()
            return
        }
        ok(json)
    }
}
