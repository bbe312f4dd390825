package com.fenbenor.extension

import android.content.res.ColorStateList
import android.os.Build
import com.dortabex.cashier.application.CApp
import java.math.BigDecimal

/**
 * 根据系统版本提取颜色
 */
fun getColor2(colorRes: Int): Int {
    // Below API 23, the older single-argument getColor is used, without a theme.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        CApp.shared.resources.getColor(colorRes, CApp.shared.theme)
    } else {
        CApp.shared.resources.getColor(colorRes)
    }
}

fun getColorStateList(colorRes: Int): ColorStateList {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ColorStateList.valueOf(CApp.shared.resources.getColor(colorRes, CApp.shared.theme))
    } else {
        ColorStateList.valueOf(CApp.shared.resources.getColor(colorRes))
    }
}

/**
 * 1999 cents gives 19.99, which is then formatted as ￥19.99.
 */
fun formatPrice(cents: Int): String {
    return BigDecimal((cents / 100.0).toString()).toMoneyString()
}
