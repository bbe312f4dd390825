package com.dortabex.cashier.extension

import java.math.BigDecimal

/**
 * Money amounts with the yuan sign and two decimals (as MoneyFormat2), e.g. 12.5 as ￥12.50.
 */
fun formatMoney(amount: Double): String = MoneyFormat2.format(amount)

fun formatMoney(amount: BigDecimal): String = MoneyFormat2.format(amount.toDouble())

@JvmName("formatMoneyOf") fun Double.formatMoney(): String = formatMoney(this)

@JvmName("formatMoneyOf") fun BigDecimal.formatMoney(): String = formatMoney(this)

/** The amount as money text (the partner screen's commissions). */
fun Double.toMoney(): String = formatMoney(this)
