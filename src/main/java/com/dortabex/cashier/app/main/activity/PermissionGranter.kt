package com.dortabex.cashier.app.main.activity

import com.blankj.utilcode.util.PermissionUtils

internal object PermissionGranter: PermissionUtils.OnRationaleListener {
    /**
     * Always continues the request, with no explanation shown to the user first.
     */
    override fun a(shouldRequest: PermissionUtils.OnRationaleListener.ShouldRequest) {
        shouldRequest.a(true)
    }
}
