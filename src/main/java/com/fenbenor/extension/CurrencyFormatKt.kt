package com.fenbenor.extension

import java.text.DecimalFormat
import java.util.Locale

/**
 * 格式化金额
 */
fun Double.formatCurrency(): String {
    // Formats as Chinese-locale currency, so 12.0 gives 12.00 with the yuan sign.
    val num = DecimalFormat.getCurrencyInstance(Locale.CHINA)
    return num.format(this)
}
