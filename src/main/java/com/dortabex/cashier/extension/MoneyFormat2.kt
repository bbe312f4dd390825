package com.dortabex.cashier.extension

import java.text.DecimalFormat
import java.util.Locale

/**
 * Money amounts with the yuan sign and two decimals, e.g. 12.5 as ￥12.50.
 */
object MoneyFormat2 {
    fun format(amount: Double): String = DecimalFormat.getCurrencyInstance(Locale.CHINA).format(amount)
}
