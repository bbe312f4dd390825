package com.dortabex.cashier.extension

import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import java.math.BigDecimal

/**
 * A colour resource as a colour value, read through the application context.
 */
fun colorRes(res: Int): Int = getColor2(res)

/**
 * An amount in yuan as money text (the cent form is com.fenbenor.extension.formatPrice).
 */
fun formatPrice(price: Double): String = BigDecimal(price.toString()).toMoneyString()
