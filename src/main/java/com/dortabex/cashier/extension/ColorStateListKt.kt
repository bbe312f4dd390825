package com.dortabex.cashier.extension

import android.content.res.ColorStateList

/**
 * The colour resource res as a ColorStateList, for tints and text colours.
 */
fun getColorStateList(res: Int): ColorStateList = com.fenbenor.extension.getColorStateList(res)

/** The same, under the name the partner screen reads. */
fun colorStateOf(res: Int): ColorStateList = getColorStateList(res)
