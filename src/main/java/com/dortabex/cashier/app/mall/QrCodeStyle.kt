package com.dortabex.cashier.app.mall

import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import od.BalanceItemRow

object QrCodeStyle {
    /**
     * Tints the QR code row icon mainGreen, matching the other mall rows.
     */
    val qrCodeTintIcon: (BalanceItemRow.ListItemHolder) -> Unit = { holder ->
        holder.icon.imageTintList = ColorUtils.getColor(R.color.mainGreen)
    }

}
