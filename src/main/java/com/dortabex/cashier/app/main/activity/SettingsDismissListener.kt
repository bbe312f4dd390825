/*
 * Dialog button listener that dismisses the dialog and then asks NotificationHelper to open
 * notification settings; being stateless, one shared instance is reused.
 */
package com.dortabex.cashier.app.main.activity

import android.content.DialogInterface
import com.dortabex.cashier.utils.NotificationHelper

internal class SettingsDismissListener : DialogInterface.OnClickListener {
    companion object {
        val instance = SettingsDismissListener()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        NotificationHelper.instance.openNotificationSettings()
    }
}
