package com.dortabex.cashier.app.fund

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cashier.server.Server
import com.dortabex.cashier.testing.waitUntil
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue

fun views(v: View): Sequence<View> =
    if (v is ViewGroup) sequenceOf(v) + (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else sequenceOf(v)

/** The texts shown on the screen. */
fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

/** The texts of a dialog. */
fun texts(d: android.app.Dialog?): List<String> =
    if (d == null) emptyList() else views(d.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()

/** Whether the app has toasted text (a plain toast, a toast with its own view, or one drawn over the activity). */
fun toasted(a: Activity, text: String): Boolean {
    val toast = org.robolectric.shadows.ShadowToast.getLatestToast()
    return org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == text ||
        (toast?.view?.let { v -> views(v).filterIsInstance<TextView>().any { it.text.toString() == text } } ?: false) ||
        views(a.window.decorView).filterIsInstance<TextView>().any { it.text.toString() == text }
}

/** Taps the shown row holding the text, as a finger on it does. */
fun tap(a: Activity, text: String) {
    var row: View? = null
    assertTrue("no $text", waitUntil { row = views(a.window.decorView).firstOrNull { it is TextView && it.isShown && it.text.toString() == text }; row != null })
    while (!row!!.hasOnClickListeners()) row = row!!.parent as View
    row!!.performClick()
}

/** Stores a row in a table of the server stand-in, as the payment side would. */
fun Server.seed(table: String, id: String, row: JsonObject) {
    Server::class.java.getDeclaredMethod("put", String::class.java, String::class.java, JsonObject::class.java)
        .apply { isAccessible = true }.invoke(this, table, id, row)
}
