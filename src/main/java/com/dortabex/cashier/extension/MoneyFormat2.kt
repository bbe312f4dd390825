package com.dortabex.cashier.extension

import java.text.DecimalFormat
import java.util.Locale

/**
 * Money amounts with the yuan sign and two decimals, e.g. 12.5 as ￥12.50.
 */
object MoneyFormat2 {
    fun format(amount: Double): String = DecimalFormat.getCurrencyInstance(Locale.CHINA).format(amount)
    fun format(amount: java.math.BigDecimal): String = format(amount.toDouble())

    /** The number with this many decimals and no sign, e.g. 15.0 with 2 as 15.00. */
    fun format(amount: Double, digits: Int): String = String.format(Locale.CHINA, "%.${digits}f", amount)

    /** The amount as a plain number without the sign or trailing zeros, e.g. 200.0 as 200, 12.5 as 12.5. */
    fun formatPlain(amount: Double): String = java.math.BigDecimal(amount.toString()).stripTrailingZeros().toPlainString()
}
