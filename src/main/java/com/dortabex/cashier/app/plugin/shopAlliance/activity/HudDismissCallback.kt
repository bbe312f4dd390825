package com.dortabex.cashier.app.plugin.shopAlliance.activity

import com.kaopiz.kprogresshud.f_2

internal class HudDismissCallback(
    private val hud: f_2,
    private val onDone: () -> Unit
) : (Int, String, Any) -> Unit {
    override fun invoke(
        resultState: Int,
        errMsg: String,
        originRequest: Any
    ) {
        // Runs on every result; onDone runs only when resultState is 0.
        hud.a()
        if (resultState == 0) {
            onDone.invoke()
        }
    }
}
