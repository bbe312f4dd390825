package com.dortabex.cashier.extension

import android.app.Activity
import android.content.Intent

/** Opens a screen of the app by its class. */
fun launch(activity: Activity, cls: Class<*>) = launch(activity, Intent(activity, cls))
