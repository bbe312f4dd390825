/*
 * Adapts ApiClient's three-argument callback for query: on error 0 the payload goes to ok, and on
 * any other code a non-cancellable dialog shows the info text. Its only button runs the same query
 * again with the same ok, so ok runs only after a successful attempt.
 */
package com.dortabex.cashier.utils

import com.dortabex.cashier.R

internal class RetryCallback(
    private val ok: (json: Any) -> Unit,
    private val api: String,
    private val query: Map<String, String>
) : (Int, String, Any) -> Unit {
    override fun invoke(
        error: Int,
        info: String,
        json: Any
    ) {
        if (error != 0) {
            android.support.v7.app.AlertDialog.Builder(com.blankj.utilcode.util.ActivityUtils.getTopActivity(), R.style.CDialog)
                .setMessage(info)
                .setCancelable(false)
                .setPositiveButton("重试") { _, _ -> ApiClient.query(api, query, ok) }
                .create()
                .show()
            return
        }
        ok(json)
    }
}
