/*
 * Row binder for the mall QR code entry that tints its icon with mainGreen.
 */
package com.dortabex.cashier.app.mall

import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import od.BalanceItemRow

object QrCodeStyle {
    val qrCodeTintIcon: (BalanceItemRow.Holder) -> Unit = { holder ->
        holder.icon.imageTintList = ColorUtils.getColorStateList(R.color.mainGreen)
    }

}
