package com.dortabex.cashier.extension

import android.content.Context
import android.content.Intent

/** Opens a screen with the app's transition (launch) from an activity, plainly from another context. */
object ActivityExtensions {
    fun start(context: Context, intent: Intent) = startIntent(context, intent)
}
