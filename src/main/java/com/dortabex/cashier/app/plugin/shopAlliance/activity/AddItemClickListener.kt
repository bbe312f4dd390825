/*
 * Checks a dialog's name, count and value fields when the dialog button is clicked. Valid input
 * becomes a ShopAlliance.SAItem passed to the callback; invalid input shows a short toast and the
 * callback is not called.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.content.DialogInterface
import android.widget.EditText
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance

internal class AddItemClickListener(
    private val nameEdit: EditText,
    private val countEdit: EditText,
    private val valueEdit: EditText,
    private val callback: (ShopAlliance.SAItem) -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (nameEdit.text.isEmpty() || (countEdit.text.toString()
                .toIntOrNull() ?: 0) <= 0 || (valueEdit.text.toString().toDoubleOrNull() ?: 0.0) <= 0
        ) {
            ToastUtils.showShort("所填内容不合理")
            return
        }
        callback.invoke(
            ShopAlliance.SAItem(
                nameEdit.text.toString(),
                countEdit.text.toString().toInt(),
                valueEdit.text.toString().toDouble()
            )
        )
    }
}
