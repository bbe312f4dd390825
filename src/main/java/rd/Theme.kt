package rd

import com.dortabex.cashier.utils.ThemeManager

/**
 * The app's colour theme (pink or blue) as the other-version screens read it; the values are
 * resource ids from ThemeManager.
 */
object Theme {
    val instance get() = this

    fun toggle() = ThemeManager.toggleTheme()

    fun currentTheme(): Int = ThemeManager.themeStyle
    fun getThemeRes(): Int = ThemeManager.themeStyle
    fun primary(): Int = ThemeManager.primaryColor
    fun primaryColor(): Int = ThemeManager.primaryColor
    fun getPrimaryColorRes(): Int = ThemeManager.primaryColor
    fun accentColor(): Int = ThemeManager.primaryColor
}
