package com.dortabex.cashier.extension

import com.fenbenor.extension.toHeadImg

/** The thumbnail URL of a picture that goes with a WeChat share (its small square style). */
fun shareThumb(url: String): String = url.toHeadImg()
