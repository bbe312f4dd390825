package com.dortabex.cashier.extension

import android.app.Activity
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat

/**
 * Starts intent from activity with the app's scene transition.
 */
fun launch(activity: Activity, intent: Intent) {
    activity.startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
}

/** Starts intent from activity with the app's scene transition. */
fun start(activity: Activity, intent: Intent) = launch(activity, intent)

/** Starts the screen cls from activity with the app's scene transition. */
fun start(activity: Activity, cls: Class<*>) = launch(activity, Intent(activity, cls))
