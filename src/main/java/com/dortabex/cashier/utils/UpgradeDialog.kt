/*
 * Shows an upgrade prompt with a scrolling message and two underlined text buttons; back presses
 * and outside taps cannot dismiss it. setMessage and setOnConfirm store values and return the
 * dialog for chaining. They need to be called before show(), because onCreate reads the message
 * once when it builds the view.
 */
package com.dortabex.cashier.utils

import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import com.dortabex.cashier.R
import kotlinx.android.synthetic.main.dialog_upgrade.*

class UpgradeDialog(context: Context): android.support.v7.app.AlertDialog(context, R.style.UpgradeDialog)
{
    // Defaults to a no-op, so the confirm button still works if setOnConfirm is never called.
    private var onConfirm: () -> Unit = {  }
    private var message = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_upgrade)

        upgrade_message.movementMethod = ScrollingMovementMethod.getInstance()
        upgrade_message.text = message
        upgrade_title.run {
            // Assigning flags replaces every existing paint flag, which is why anti-aliasing is
            // switched back on right after.
            paint.flags = Paint.UNDERLINE_TEXT_FLAG // 下划线
            paint.isAntiAlias = true// 抗锯齿
        }

        upgrade_cancel_btn.run {
            paint.flags = Paint.UNDERLINE_TEXT_FLAG // 下划线
            paint.isAntiAlias = true// 抗锯齿
        }

        upgrade_cancel_btn.setOnClickListener {
            dismiss()
        }

        upgrade_confirm_btn.setOnClickListener {
            // The dialog is dismissed before the callback runs, so it is already gone when the
            // callback starts work such as an install.
            dismiss()
            onConfirm()
        }

        setCancelable(false)
    }

    fun setMessage(m: String): UpgradeDialog {
        message = m
        return this
    }

    fun setOnConfirm(completion: () -> Unit): UpgradeDialog {
        onConfirm = completion
        return this
    }
}
