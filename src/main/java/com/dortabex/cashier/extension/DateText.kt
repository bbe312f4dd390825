package com.dortabex.cashier.extension

import com.fenbenor.extension.toDateText as dateText
import java.util.Date

/** A day as the screens show it (the app's date text, com.fenbenor.extension). */
fun Date.toDateText(): String = dateText()
