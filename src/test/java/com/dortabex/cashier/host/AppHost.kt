package com.dortabex.cashier.host

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dortabex.cashier.app.main.activity.BootActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's host here: starts the app as Android would (CApp from the manifest, BootActivity from the launcher
 * intent) and drives it with a step list, one step a line, read from the file named by -Dsteps (or standard
 * input when it is "-"):
 *   tap <id name | text>    type <id name> <text>    back    wait <ms>    show    screenshot <file.png>    quit
 * Activities the app starts are created in turn; finished ones are dropped and results handed back.
 * Not a test: run by the start command (see README) with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val source = System.getProperty("steps", "-")
        val reader = if (source == "-") System.`in`.bufferedReader() else File(source).bufferedReader()
        // With -Dfollow=true the file is read as it grows (steps typed while the app runs), up to a "quit" line.
        val follow = System.getProperty("follow") == "true"
        val lines = generateSequence {
            var l = reader.readLine()
            while (l == null && follow) { settle(200); l = reader.readLine() }
            l?.takeIf { it.trim() != "quit" }
        }
        val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()))
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BootActivity::class.java))
        settle(500)
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            when (cmd) {
                "tap" -> tap(arg)
                "type" -> type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
                "back" -> top()?.onBackPressed()
                "wait" -> settle(arg.toLongOrNull() ?: 1000)
                "show" -> show()
                "screenshot" -> screenshot(arg.ifEmpty { "screen.png" })
                else -> println("unknown step: $line")
            }
            settle(300)
        }
    }

    private fun top(): Activity? = stack.lastOrNull()?.get()

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val c = Robolectric.buildActivity(cls, intent).create()
        // as Android does, an activity that finishes in onCreate is not started
        if (c.get().isFinishing) c.destroy() else stack.add(c.start().postCreate(null).resume().visible())
    }

    /** Lets time pass: the main looper runs its due tasks while background threads (network) go on. */
    private fun settle(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 100)
            if (step > 0) Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            dropFinished()
            while (true) {
                val next = shadowOf(app).nextStartedActivity ?: break
                if (next.component == null) { println("(intent not handled here: $next)"); continue }
                launch(next)
                dropFinished()
            }
            left -= step
        } while (left > 0)
    }

    private fun dropFinished() {
        val finished = stack.filter { it.get().isFinishing || it.get().isDestroyed }
        for (c in finished) {
            val child = c.get()
            val index = stack.indexOf(c)
            stack.remove(c)
            val parent = stack.getOrNull(index - 1)?.get()
            if (parent != null) {
                val shadow = shadowOf(child)
                // only a child the parent started for a result has one to hand back
                runCatching { shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent) }
            }
            if (!child.isDestroyed) c.pause().stop().destroy()
            if (index == stack.size && stack.isNotEmpty()) stack.last().restart().resume()
        }
    }

    private fun roots(): List<View> {
        val views = ArrayList<View>()
        top()?.window?.decorView?.let { views.add(it) }
        dialogs().forEach { d -> d.window?.decorView?.let { views.add(it) } }
        return views
    }

    /** The showing dialogs of the top activity. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { d ->
        var c = d.context
        while (c !is Activity && c is ContextWrapper) c = c.baseContext
        d.isShowing && c === top()
    }

    private fun all(v: View, out: MutableList<View> = ArrayList()): List<View> {
        if (v.visibility != View.VISIBLE) return out
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i), out)
        return out
    }

    private fun find(what: String): View? {
        val id = app.resources.getIdentifier(what, "id", app.packageName)
        for (root in roots().reversed()) {
            val views = all(root)
            views.firstOrNull { id != 0 && it.id == id }?.let { return it }
            views.firstOrNull { it is TextView && it.text.toString() == what }?.let { return it }
        }
        return null
    }

    private fun tap(what: String) {
        var v = find(what) ?: return println("(nothing to tap: $what)")
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
    }

    private fun type(what: String, text: String) {
        val v = find(what) as? EditText ?: return println("(no text field: $what)")
        v.requestFocus()
        v.setText(text)
    }

    private fun name(v: View) =
        if (v.id > 0) try { app.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""

    private fun show() {
        println("activity: ${top()?.javaClass?.name ?: "(none)"} \"${top()?.title ?: ""}\"")
        roots().forEachIndexed { i, root ->
            if (i > 0) println("dialog:")
            for (v in all(root)) if (v is TextView) {
                val text = v.text?.toString().orEmpty().ifEmpty { if (v is EditText) "(${v.hint ?: ""})" else "" }
                if (text.isNotBlank()) println("  [${name(v)}] ${text.replace('\n', ' ')}")
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun screenshot(file: String) {
        val root = top()?.window?.decorView ?: return println("(no activity to capture)")
        val bmp = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        dialogs().forEach { d ->
            val dv = d.window?.decorView ?: return@forEach
            val c = Canvas(bmp)
            c.translate(((bmp.width - dv.width) / 2).toFloat(), ((bmp.height - dv.height) / 2).toFloat())
            dv.draw(c)
        }
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${File(file).absolutePath}")
    }
}
