package com.dortabex.cashier.app.mall

import android.app.Activity
import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cashier.server.Server
import com.dortabex.cashier.testing.waitUntil
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The server stand-in started on data given as JSON (rows the app can't make, such as a customer's voucher). */
fun startServerWith(json: String): Server {
    val file = File.createTempFile("server", ".json").apply { writeText(json); deleteOnExit() }
    val server = Server(file)
    System.setProperty("cashier.server", "http://127.0.0.1:${server.start(0)}")
    return server
}

private fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** The texts of the rows a recycler shows, each row's texts joined by "|". */
fun rowTexts(rv: RecyclerView): List<String> {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    return (0 until rv.childCount).map { texts(rv.getChildAt(it)).filter { t -> t.isNotEmpty() }.joinToString("|") }
}

fun recycler(activity: Activity): RecyclerView = findAll(activity.window.decorView).filterIsInstance<RecyclerView>().first()

private fun findAll(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) } else emptyList()

/** Waits for a row holding text and taps it. */
fun tapRow(activity: Activity, text: String) {
    val rv = recycler(activity)
    waitUntil { rowTexts(rv).any { it.contains(text) } }
    val i = rowTexts(rv).indexOfFirst { it.contains(text) }
    require(i >= 0) { "no row $text in ${rowTexts(rv)}" }
    val row = rv.getChildAt(i)
    // a button row takes the tap on its button
    (findAll(row).filterIsInstance<android.widget.Button>().firstOrNull { it.text.contains(text) } ?: row).performClick()
}

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun dialogText(): String = dialog()?.let { texts(it.window!!.decorView).joinToString("|") } ?: ""

/** Types text into the showing input dialog and confirms it. */
fun answer(text: String) {
    val d = dialog() as AlertDialog
    findAll(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitUntil(500) { false }
}
