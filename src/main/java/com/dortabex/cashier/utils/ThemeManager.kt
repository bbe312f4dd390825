/*
 * Holds the current theme as an index (0 pink, 1 blue) into parallel resource arrays. The index is
 * loaded from preferences under "theme" and written back by toggleTheme. Every color and style
 * getter reads at that index.
 */
package com.dortabex.cashier.utils

import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp

object ThemeManager {
    /**
     * Read once when the object is first used, defaulting to 1. A stored value other than 0 or 1
     * would make every getter throw ArrayIndexOutOfBoundsException.
     */
    private var themeIndex = CApp.preferences.getInt("theme", 1)

    val primaryColor: Int
        get() = primaryColors[themeIndex]

    val lightColor: Int
        get() = lightColors[themeIndex]

    val darkColor: Int
        get() = darkColors[themeIndex]

    val rippleColor: Int
        get() = rippleColors[themeIndex]

    val themeStyle: Int
        get() = themeStyles[themeIndex]

    val backgroundColor: Int
        get() = backgroundColors[themeIndex]

    /**
     * Always the other theme's primary color: index 0 gives blue, and index 1 gives pink.
     */
    val alternatePrimaryColor: Int
        get() = primaryColors[if (themeIndex == 0) 1 else 0]

    private val primaryColors = arrayOf(R.color.pink, R.color.blue)

    private val backgroundColors = arrayOf(R.color.pinkBackground, R.color.blueBackground)

    private val lightColors = arrayOf(R.color.pinkLight, R.color.blueLight)

    private val darkColors = arrayOf(R.color.pinkDark, R.color.blueDark)

    private val themeStyles = arrayOf(R.style.GirlTheme, R.style.BoyTheme)

    private val rippleColors = arrayOf(R.color.ripplePinkColor, R.color.rippleBlueColor)

    // Names other screens read: accessor-style functions and the Theme holder.
    @JvmName("primaryColorRes") fun getPrimaryColor() = primaryColor
    /**
     * JvmName is needed because the backgroundColor property already compiles to a JVM
     * getBackgroundColor() getter, which this function would clash with.
     */
    @JvmName("backgroundColorRes") fun getBackgroundColor() = backgroundColor
    @JvmName("themeStyleRes") fun getThemeStyle() = themeStyle
    @JvmName("lightColorRes") fun getLightColor() = lightColor
    fun themeColor() = primaryColor
    object Theme { val primaryColor get() = ThemeManager.primaryColor; val backgroundColor get() = ThemeManager.backgroundColor }

    fun toggleTheme() {
        themeIndex = if (themeIndex == 0)
            1
        else
            0
        // apply() persists asynchronously, but the in-memory index has already changed, so the
        // getters switch at once.
        CApp.preferences.edit().putInt("theme", themeIndex).apply()
    }
}
