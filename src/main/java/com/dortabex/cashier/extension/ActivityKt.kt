package com.dortabex.cashier.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.blankj.utilcode.util.SizeUtils
import java.util.regex.Pattern

/**
 * Screen starts and small view helpers of the other-version screens. Starts from an activity
 * use the app's scene transition (see launch).
 */
fun launchActivity(context: Context, cls: Class<*>) = startIntent(context, Intent(context, cls))

@JvmName("launchActivityFrom")
fun Context.launchActivity(cls: Class<*>) = launchActivity(this, cls)

fun startIntent(context: Context, intent: Intent) {
    if (context is Activity) {
        launch(context, intent)
    } else {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

fun Activity.openActivity(cls: Class<*>) = launch(this, Intent(this, cls))

fun Activity.openActivity(intent: Intent) = launch(this, intent)

@JvmName("openActivityOf")
fun openActivity(activity: Activity, cls: Class<*>) = activity.openActivity(cls)

/** The colour of a colour resource. */
fun colorOf(res: Int): Int = com.fenbenor.extension.getColor2(res)

/** A solid background of color with corners of radiusDp. */
fun View.setRoundBackground(color: Int, radiusDp: Float) {
    background = GradientDrawable().apply {
        setColor(color)
        cornerRadius = SizeUtils.dp2px(radiusDp).toFloat()
    }
}

/** An 11-digit mainland mobile number (the rule PhoneAuthHelper checks too). */
fun String.isValidPhone(): Boolean = Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}").matcher(this).matches()

fun Activity.navigateTo(cls: Class<*>) = openActivity(cls)

fun Activity.launch(intent: Intent) = launch(this, intent)

fun Activity.launch(cls: Class<*>) = launch(this, Intent(this, cls))

/** The colour of this colour resource id. */
fun Int.toColor(): Int = colorOf(this)

/** Opens the screen of class cls from context (as launchActivity). */
fun navigate(context: Context, cls: Class<*>) = launchActivity(context, cls)
