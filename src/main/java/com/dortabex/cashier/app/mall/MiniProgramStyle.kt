/*
 * Row binder for the mall mini-program entry that tints the row's icon with mainGreen.
 */
package com.dortabex.cashier.app.mall

import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import od.BalanceItemRow

object MiniProgramStyle {
    val miniProgramTintIcon: (BalanceItemRow.Holder) -> Unit = { holder ->
        holder.icon.imageTintList = ColorUtils.getColorStateList(R.color.mainGreen)
    }

}
