/*
 * Reads colour resources from the application's resources, using the theme-aware getColor on API
 * 23 (M) and later and the themeless call before that, and formats cent amounts as currency text.
 * Every other function here only forwards to getColor2, getColorStateList or formatPrice, so
 * changing those three changes every caller.
 */
package com.fenbenor.extension

import android.content.res.ColorStateList
import android.os.Build
import com.dortabex.cashier.application.CApp
import java.math.BigDecimal

/**
 * 根据系统版本提取颜色
 */
fun getColor2(colorRes: Int): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        CApp.shared.resources.getColor(colorRes, CApp.shared.theme)
    } else {
        CApp.shared.resources.getColor(colorRes)
    }
}

fun getColorStateList(colorRes: Int): ColorStateList {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // valueOf builds a list holding one colour for every state.
        ColorStateList.valueOf(CApp.shared.resources.getColor(colorRes, CApp.shared.theme))
    } else {
        ColorStateList.valueOf(CApp.shared.resources.getColor(colorRes))
    }
}

fun formatPrice(cents: Int): String {
    // The Double goes through its string form, so 1250 cents becomes 12.5, then "12.5", then 12.50
    // in currency format.
    return BigDecimal((cents / 100.0).toString()).toMoneyString()
}

/**
 * Without a distinct JVM name, this would clash with formatPrice(Int), since both compile to a
 * static formatPrice(int).
 */
@JvmName("formatPriceOf")
fun Int.formatPrice(): String = formatPrice(this)

// Names the rest of the tree uses for the two lookups above, all taking a colour resource id.
@JvmName("getColor2Of")
fun Int.getColor2(): Int = getColor2(this)

fun getColor(colorRes: Int): Int = getColor2(colorRes)

@JvmName("getColorOf")
fun Int.getColor(): Int = getColor2(this)

fun colorOf(colorRes: Int): Int = getColor2(colorRes)

fun color(colorRes: Int): Int = getColor2(colorRes)

fun Int.toColor(): Int = getColor2(this)

@JvmName("getColorStateListOf")
fun Int.getColorStateList(): ColorStateList = getColorStateList(this)

fun getColorStateList2(colorRes: Int): ColorStateList = getColorStateList(colorRes)

fun colorStateListOf(colorRes: Int): ColorStateList = getColorStateList(colorRes)

fun colorStateList(colorRes: Int): ColorStateList = getColorStateList(colorRes)

fun tintListOf(colorRes: Int): ColorStateList = getColorStateList(colorRes)

fun Int.toColorStateList(): ColorStateList = getColorStateList(this)
