/*
 * Stateless dialog button listener that just dismisses its dialog; one shared instance serves
 * every button using it.
 */
package com.dortabex.cashier.app.main.activity

import android.content.DialogInterface

internal class DismissListener : DialogInterface.OnClickListener {
    companion object {
        val instance = DismissListener()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
