package com.dortabex.cashier.extension

import com.fenbenor.extension.toHeadImg

/** The full address of an uploaded image's key (a full url stays as it is). */
fun imageUrl(key: String): String = key.toHeadImg()

val String.imageUrl: String get() = imageUrl(this)
