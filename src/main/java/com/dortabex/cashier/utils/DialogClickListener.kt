/*
 * Adapts a Kotlin lambda to DialogInterface.OnClickListener, passing the dialog and the clicked
 * button index straight through.
 */
package com.dortabex.cashier.utils

import android.content.DialogInterface

class DialogClickListener (private val callback: (DialogInterface?, Int) -> Unit): DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        callback(p0, p1)
    }
}
