package com.dortabex.cashier.extension

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View

/** A button's active look: enabled in the theme's colour, or dimmed and disabled. */
var View.isActive: Boolean
    get() = isEnabled
    set(value) = ViewExtensions.setEnabled(this, value)

@JvmName("setActiveOf")
fun View.setActive(active: Boolean) {
    isActive = active
}

/** The background tint of a view (a highlighted or a plain box). */
fun View.setBackgroundTint(tint: ColorStateList?) {
    backgroundTintList = tint
}

fun View.setColor(tint: ColorStateList?) = setBackgroundTint(tint)

/** A colour resource as a background tint. */
fun backgroundColorOf(res: Int): ColorStateList = ColorUtils.tintList(res)

fun launchIntent(activity: Activity, intent: Intent) = launch(activity, intent)
