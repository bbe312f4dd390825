/*
 * Receives the result of the logout SMS request: it first dismisses the progress HUD, then
 * relaunches the app on success or shows the returned info in a short toast.
 */
package com.dortabex.cashier.app.main.activity

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD

internal class LogoutCallback(private val d: KProgressHUD) :
    Function2<Boolean, String, Unit> {
    override fun invoke(success: Boolean, info: String) {
        d.dismiss()
        if (success) {
            AppUtils.relaunchApp()
        } else {
            ToastUtils.showShort(info)
        }
    }

}
