package com.dortabex.cashier.extension

import java.math.BigDecimal

/** Amounts in yuan as the checkout screens show them (￥1,000.00). */
object MoneyFormat {
    fun format(amount: Double): String = MoneyFormat2.format(amount)
    fun format(amount: BigDecimal): String = MoneyFormat2.format(amount.toDouble())
}

fun Money2Format(amount: Double): String = MoneyFormat.format(amount)
fun moneyFormat(amount: BigDecimal): String = MoneyFormat.format(amount)
fun moneyFormat(amount: Double): String = MoneyFormat.format(amount)
