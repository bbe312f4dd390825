/*
 * Turns BigDecimal amounts into display text: Chinese-locale currency, a plain two-decimal number,
 * or a discount figure.
 */
package com.fenbenor.extension

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.Locale

/**
 * 格式化金额 ￥12.00
 */
fun BigDecimal.toMoneyString(): String {
    val num = DecimalFormat.getCurrencyInstance(Locale.CHINA)
    return num.format(this)
}

/**
 * 格式化金额 12.00
 */
fun BigDecimal.toMoneyNumberString(): String {
    // Rounding mode 4 is half-up, so 12.345 gives "12.35".
    return this.setScale(2, 4).toString()
}

/**
 * 折扣
 */
fun BigDecimal.toDiscountString(): String {
    return DecimalFormat("#.0 折").format(this)
}
