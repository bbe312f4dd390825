/*
 * Dialog click listener that ignores which button was pressed and opens this app's system details
 * settings.
 */
package com.dortabex.cashier.app.main.activity

import android.content.DialogInterface
import com.blankj.utilcode.util.PermissionUtils

internal object PermissionSettingsListener : DialogInterface.OnClickListener{
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        PermissionUtils.launchAppDetailsSettings();
    }
}
