/*
 * Styles the header EmptyItem of the mall menu by showing its icon, setting the mall image and
 * tinting it mainGreen.
 */
package com.dortabex.cashier.app.mall

import android.view.View
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import od.EmptyItem

object MallHeaderStyle {
    val styleHeader: (EmptyItem.Views) -> Unit = {
        it.icon().visibility = View.VISIBLE
        it.icon().setImageResource(R.mipmap.mall_mall_on)
        it.icon().imageTintList = ColorUtils.getColorStateList(R.color.mainGreen)
    }

}
