package com.dortabex.cashier.extension

import android.content.res.ColorStateList
import android.view.View

/**
 * View helpers of the screens: a tinted background, shown or hidden, and the enabled state of a
 * button (a disabled one is dimmed).
 */
object ViewExtensions {
    @JvmStatic
    fun applyBackground(view: View, color: ColorStateList) {
        view.backgroundTintList = color
    }

    @JvmStatic
    fun visible(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    @JvmStatic fun applyStyle(view: View, enabled: Boolean) = setEnabled(view, enabled)
    @JvmStatic fun setEnabledState(view: View, enabled: Boolean) = setEnabled(view, enabled)
    @JvmStatic fun setEnabledStyle(view: View, enabled: Boolean) = setEnabled(view, enabled)
    @JvmStatic fun enable(view: View, enabled: Boolean) = setEnabled(view, enabled)
}

/** The enabled (or dimmed, disabled) look of a button. */
fun View.applyButtonStyle(enabled: Boolean) = ViewExtensions.setEnabled(this, enabled)
fun View.setEnabledStyle(enabled: Boolean) = ViewExtensions.setEnabled(this, enabled)
