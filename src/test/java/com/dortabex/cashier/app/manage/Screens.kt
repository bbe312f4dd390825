package com.dortabex.cashier.app.manage

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.testing.waitUntil
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// What the management tests do as a user: tap texts, type into fields by their hint, answer dialogs.

private val app get() = RuntimeEnvironment.getApplication()

fun View.views(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)

fun Activity.texts(): List<String> = window.decorView.views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** Taps the shown view with this text (or the nearest ancestor that takes clicks). */
fun Activity.tap(text: String) = window.decorView.tap(text)

fun View.tap(text: String) {
    var v: View? = null
    assertTrue("no \"$text\" on screen", waitUntil(3_000) {
        v = views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }; v != null
    })
    var t: View = v!!
    while (!t.hasOnClickListeners() && t.parent is View) t = t.parent as View
    t.performClick()
}

/** Types into the shown field whose hint is this. */
fun Activity.type(hint: String, text: String) {
    val e = window.decorView.views().firstOrNull { it is EditText && it.isShown && it.hint?.toString() == hint } as EditText?
    assertTrue("no field \"$hint\"", e != null)
    e!!.setText(text)
}

/** Opens a tab of the main screen by its menu id (R.id.shop_nav_manage, ...). */
fun Activity.openTab(id: Int) {
    findViewById<BottomNavigationView>(R.id.shop_nav).selectedItemId = id
    waitUntil(300) { false }
}

/** The dialog now showing, once it shows. */
fun dialog(): Dialog {
    assertTrue("no dialog", waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    return ShadowDialog.getLatestDialog()
}

fun Dialog.texts(): List<String> = window!!.decorView.views().filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

/** Waits for a dialog that says msg; closes it. */
fun expectAlert(msg: String) {
    assertTrue("no dialog saying $msg", waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && msg in it.texts() } == true })
    ShadowDialog.getLatestDialog().dismiss()
}

fun Dialog.press(which: Int) {
    val b = when (this) {
        is android.app.AlertDialog -> getButton(which)
        is android.support.v7.app.AlertDialog -> getButton(which)
        else -> null
    }
    b!!.performClick()
    waitUntil(200) { false }
}

/** Waits for the app to start the next screen of class cls; starts it as Android would and gives its controller. */
fun <T : Activity> nextController(cls: Class<T>, ms: Long = 10_000): ActivityController<T> {
    var intent: Intent? = null
    assertTrue("${cls.simpleName} not started", waitUntil(ms) {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            ?.also { intent = it } != null
    })
    return Robolectric.buildActivity(cls, intent).setup()
}

/** Waits for the app to send an intent with this action (SMS, share ...). */
fun nextIntent(action: String): Intent {
    var intent: Intent? = null
    assertTrue("no $action", waitUntil {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull {
            it.action == action || (it.action == Intent.ACTION_CHOOSER && it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.action == action)
        }?.also { intent = it } != null
    })
    return intent!!.let { if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT)!! else it }
}

/** The server's live rows of a table that match. */
fun Server.rows(table: String, match: (JsonObject) -> Boolean = { true }): List<JsonObject> =
    serverTable(this, table).entrySet().map { it.value.asJsonObject }.filter { it.get("delete_at")?.isJsonNull != false && match(it) }

/** Stores a row on the server as its own endpoints do (stamping update_at, so the next sync brings it). */
fun Server.store(table: String, id: String, row: JsonObject) {
    Server::class.java.getDeclaredMethod("put", String::class.java, String::class.java, JsonObject::class.java)
        .apply { isAccessible = true }.invoke(this, table, id, row)
}

private fun serverTable(s: Server, name: String): JsonObject =
    Server::class.java.getDeclaredMethod("table", String::class.java).apply { isAccessible = true }.invoke(s, name) as JsonObject

val DialogPositive = DialogInterface.BUTTON_POSITIVE
