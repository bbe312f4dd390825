package com.dortabex.cashier.app.main.activity

import com.blankj.utilcode.util.b_2
import com.blankj.utilcode.util.q
import com.kaopiz.kprogresshud.KProgressHUD

internal class LogoutCallback(private val d: KProgressHUD) :
    Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, info: String) {
        // The HUD is dismissed before branching, so it closes on both success and failure.
        d.dismiss()
        if (success) {
            b_2.g()
        } else {
            q.a(info)
        }
    }

}
