package com.dortabex.cashier.extension

import android.content.res.ColorStateList

/**
 * Colour resources as the other-version screens read them: as an Int colour or as a text colour
 * state list. Both resolve through the application context.
 */
object ColorUtils {
    fun color(res: Int): Int = com.fenbenor.extension.getColor2(res)

    fun textColor(res: Int): ColorStateList = com.fenbenor.extension.getColorStateList(res)
}
