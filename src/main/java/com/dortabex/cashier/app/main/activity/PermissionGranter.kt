/*
 * Rationale listener that shows nothing and always tells the library to repeat the permission
 * request.
 */
package com.dortabex.cashier.app.main.activity

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.UtilsTransActivity

internal object PermissionGranter: PermissionUtils.OnRationaleListener {
    override fun rationale(activity: UtilsTransActivity, shouldRequest: PermissionUtils.OnRationaleListener.ShouldRequest) {
        shouldRequest.again(true)
    }
}
