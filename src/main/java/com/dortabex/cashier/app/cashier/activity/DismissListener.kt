/*
 * Dismisses the dialog whose button was pressed; it keeps no state, so one shared instance serves
 * every dialog.
 */
package com.dortabex.cashier.app.cashier.activity

import android.content.DialogInterface

internal class DismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    companion object {
        val instance = DismissListener()
    }
}
