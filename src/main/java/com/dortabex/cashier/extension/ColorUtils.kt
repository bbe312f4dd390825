package com.dortabex.cashier.extension

import android.content.res.ColorStateList

/**
 * Colour resources as the other-version screens read them: as an Int colour or as a text colour
 * state list. Both resolve through the application context.
 */
object ColorUtils {
    fun color(res: Int): Int = com.fenbenor.extension.getColor2(res)

    fun textColor(res: Int): ColorStateList = com.fenbenor.extension.getColorStateList(res)

    // The same under the names other screens call: Int colours, and state lists for tints.
    fun getColor(res: Int): Int = color(res)
    fun resolve(res: Int): Int = color(res)
    fun getColorStateList(res: Int): ColorStateList = textColor(res)
    fun colorStateList(res: Int): ColorStateList = textColor(res)
    fun colorList(res: Int): ColorStateList = textColor(res)
    fun stateList(res: Int): ColorStateList = textColor(res)
    fun tintList(res: Int): ColorStateList = textColor(res)
    fun getTintList(res: Int): ColorStateList = textColor(res)
}
