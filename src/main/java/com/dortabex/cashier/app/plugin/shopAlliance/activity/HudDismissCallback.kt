/*
 * Request callback that always dismisses the HUD, then runs onDone only when resultState is 0;
 * errMsg and the request are ignored.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import com.kaopiz.kprogresshud.KProgressHUD

internal class HudDismissCallback(
    private val hud: KProgressHUD,
    private val onDone: () -> Unit
) : (Int, String, Any) -> Unit {
    override fun invoke(
        resultState: Int,
        errMsg: String,
        originRequest: Any
    ) {
        hud.dismiss()
        if (resultState == 0) {
            onDone.invoke()
        }
    }
}
