/*
 * Row binder for the service package entry that tints its icon with mainGreen.
 */
package com.dortabex.cashier.app.mall

import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import od.BalanceItemRow

object ServicePackageStyle {
    val servicePackageTintIcon : (BalanceItemRow.Holder) -> Unit = {
        it.icon.imageTintList = ColorUtils.getColorStateList(R.color.mainGreen)
    }

}
