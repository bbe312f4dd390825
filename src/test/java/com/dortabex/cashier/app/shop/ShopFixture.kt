package com.dortabex.cashier.app.shop

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cashier.server.Server
import com.dortabex.cashier.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertTrue
import java.io.File

/** The server stand-in and its data file, which it writes after every request. */
class StandIn(private val server: Server, private val file: File) {
    fun stop() = server.stop()
    /** A table of the stored data, as the server last saved it. */
    fun table(name: String): JsonObject {
        repeat(50) { // the server may be rewriting the file just now
            runCatching { return JsonParser.parseString(file.readText()).asJsonObject.getAsJsonObject(name) ?: JsonObject() }
            Thread.sleep(20)
        }
        return JsonParser.parseString(file.readText()).asJsonObject.getAsJsonObject(name) ?: JsonObject()
    }
}

/** The server stand-in started on data the operator published (a JSON object of tables), with the app pointed at it. */
fun startServerWith(data: String): StandIn {
    val file = File.createTempFile("server", ".json").apply { deleteOnExit() }
    file.writeText(data)
    val server = Server(file)
    System.setProperty("cashier.server", "http://127.0.0.1:${server.start(0)}")
    return StandIn(server, file)
}

/** The visible view showing exactly text, under root. */
fun findText(root: View, text: String): View? {
    if (root.visibility != View.VISIBLE) return null
    if (root is TextView && root.text.toString() == text) return root
    if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
    return null
}

/** Taps what shows text, as a finger does: the nearest clickable view around it. */
fun tapText(activity: Activity, text: String) {
    var v: View? = null
    assertTrue("\"$text\" not shown on ${activity.javaClass.simpleName}", waitUntil { findText(activity.window.decorView, text)?.also { v = it } != null })
    while (!v!!.isClickable && v!!.parent is View) v = v!!.parent as View
    v!!.performClick()
}

/** Taps the bottom tab at index (the shop home's pager follows it). */
fun openTab(activity: Activity, index: Int) {
    activity.findViewById<ViewPager>(R.id.shop_view_pager).currentItem = index
    waitUntil(500) { false }
}
