package com.dortabex.cashier.extension

import com.fenbenor.extension.toMoneyString as moneyText
import java.math.BigDecimal

/** Money as the screens show it: ￥12.00 (the app's format, com.fenbenor.extension). */
fun Double.toMoneyString(): String = BigDecimal(toString()).moneyText()
fun Double.toMoneyText(): String = toMoneyString()
fun BigDecimal.toMoneyString(): String = moneyText()
fun BigDecimal.toMoneyText(): String = moneyText()
