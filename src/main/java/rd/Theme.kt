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

    /** n distinct colour values (charts' slices): the theme colour first, then a fixed palette, repeated. */
    fun colors(n: Int): List<Int> {
        val palette = listOf(com.fenbenor.extension.getColor2(primaryColor())) +
            listOf("#FF9800", "#4CAF50", "#2196F3", "#9C27B0", "#F44336", "#00BCD4", "#795548", "#607D8B")
                .map { android.graphics.Color.parseColor(it) }
        return List(n) { palette[it % palette.size] }
    }
}
