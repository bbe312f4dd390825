package com.dortabex.cashier.extension

/** The text cut to at most max characters, an ellipsis marking the cut. */
fun ellipsize(text: String, max: Int): String = if (text.length <= max) text else text.take(max) + "…"
fun String.abbreviate(max: Int): String = ellipsize(this, max)
