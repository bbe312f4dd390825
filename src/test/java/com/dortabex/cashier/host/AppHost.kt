package com.dortabex.cashier.host

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.dortabex.cashier.app.main.activity.BootActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The app's host here: plays Android's and the user's part. It starts the app as Android would (CApp from the manifest,
 * BootActivity from the launcher intent) and drives it with a step list, one step a line, read from the file named by
 * -Dsteps (or standard input when it is "-"); the README lists the steps.
 * Android's part: activities the app starts are created in turn (the one below paused and stopped, task flags and launch
 * modes kept, results handed back); services run their start commands and stop; the phone has a clipboard, a gallery
 * (the image a pick step names) and WeChat (its OpenSDK's requests answered by a wechat step); a video data source plays
 * for five seconds to its end. Not a test: run by the start command (see README) with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class AppHost {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private val app get() = RuntimeEnvironment.getApplication()
    /** Requests that left the app (to the gallery, to WeChat, to other apps), latest last, with the screen that made each. */
    private val outside = ArrayList<Pair<Activity?, Intent>>()
    private var toastsSeen = 0
    private var startId = 0
    private lateinit var printer: ReceiptPrinter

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
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: emptyArray()))
        installWeChat()
        printer = ReceiptPrinter()
        // each phone has its own Android ID (-Ddevice, DEVICE in ./start): a second phone is another run with another one
        System.getProperty("device")?.takeIf { it.isNotEmpty() }?.let { Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, it) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BootActivity::class.java))
        settle(500)
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                step(cmd, arg)
            } catch (e: Exception) {
                println("(step failed: $e)")
            }
            settle(300)
        }
    }

    private fun step(cmd: String, arg: String) {
        when (cmd) {
            "tap" -> tap(arg)
            "long" -> longPress(arg)
            "type" -> type(arg.substringBefore(' '), arg.substringAfter(' ', ""))
            "menu" -> menu(arg)
            "up" -> up()
            "pull" -> pull(arg == "up")
            "move" -> move(arg.substringBefore(' '), arg.substringAfter(' ', "").trim())
            "date" -> date(arg)
            "pick" -> pick(arg)
            "clip" -> clip(arg)
            "home" -> home()
            "open" -> open()
            "wechat" -> weChat()
            "push" -> push(arg)
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: top()?.onBackPressed()
            "wait" -> settle(arg.toLongOrNull() ?: 1000)
            "show" -> show()
            "screenshot" -> screenshot(arg.ifEmpty { "screen.png" })
            else -> println("unknown step: $cmd")
        }
    }

    private fun top(): Activity? = stack.lastOrNull()?.get()

    // ---------------------------------------------------------------- Android's part

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val mode = app.packageManager.getActivityInfo(intent.component!!, 0).launchMode
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) finishAll(stack.toList())
        val old = stack.lastOrNull { it.get().javaClass == cls && !it.get().isFinishing }
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP
        if (old != null && (mode == ActivityInfo.LAUNCH_SINGLE_TASK || intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
                    || singleTop && old === stack.last())) {
            finishAll(stack.subList(stack.indexOf(old) + 1, stack.size).toList())
            if (mode != ActivityInfo.LAUNCH_SINGLE_TASK && !singleTop) finishAll(listOf(old)) else {
                dropFinished()
                old.pause().newIntent(intent).resume()
                return
            }
            dropFinished()
        }
        val below = stack.lastOrNull()
        below?.pause()
        val c = Robolectric.buildActivity(cls, intent).create()
        // as Android does, an activity that finishes in onCreate is not started
        if (c.get().isFinishing) {
            c.destroy()
            below?.resume()
            return
        }
        stack.add(c.start().postCreate(null).resume().visible())
        if (below != null && !translucent(c.get())) below.stop()
    }

    private fun translucent(a: Activity): Boolean {
        val attrs = a.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent))
        return attrs.getBoolean(0, false).also { attrs.recycle() }
    }

    private fun finishAll(list: List<ActivityController<out Activity>>) = list.forEach { it.get().finish() }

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
                if (next.component?.packageName != app.packageName) leave(next) else launch(next)
                dropFinished()
            }
            generateSequence { asked.poll() }.forEach { leave(it) }
            runServices()
            printer.poll()
            left -= step
        } while (left > 0)
        layOut() // the screen in front draws its next frame
    }

    private fun dropFinished() {
        val finished = stack.filter { it.get().isFinishing || it.get().isDestroyed }
        for (c in finished) {
            val child = c.get()
            val index = stack.indexOf(c)
            val wasTop = index == stack.size - 1
            stack.remove(c)
            val parent = stack.getOrNull(index - 1)?.get()
            if (parent != null) {
                val shadow = shadowOf(child)
                // only a child the parent started for a result has one to hand back
                runCatching { shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent) }
            }
            if (!child.isDestroyed) c.pause().stop().destroy()
            if (wasTop && stack.isNotEmpty() && !stack.last().get().isFinishing) {
                if (stack.last().get().stopped()) stack.last().restart().resume() else stack.last().resume()
            }
        }
    }

    /** Whether the activity was stopped (not only paused). */
    private fun Activity.stopped() = ReflectionHelpers.getField<Boolean>(this, "mStopped")

    /** An intent that leaves the app: kept for the step that answers it (pick, wechat), else only told. */
    private fun leave(intent: Intent) {
        if (printer.answer(top(), intent)) return
        outside += top() to intent
        val target = (intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: intent)
        println("(outside the app: ${listOfNotNull(target.action, target.data, target.component?.packageName ?: target.type, target.getStringExtra("path"), target.getStringExtra("sms_body")).joinToString(" ")})")
    }

    /** Started services run their start commands, as Android runs them (an IntentService on its own thread); stopped ones stop. */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val cls = Class.forName(name).asSubclass(Service::class.java)
            services.getOrPut(name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
    }

    // ---------------------------------------------------------------- what the user sees

    private fun roots(): List<View> {
        val views = ArrayList<View>()
        top()?.window?.decorView?.let { views.add(it) }
        dialogs().forEach { d -> d.window?.decorView?.let { views.add(it) } }
        shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.rootView?.let { views.add(it) }
        return views
    }

    /** The showing dialogs of the top activity. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { d ->
        var c = d.context
        while (c !is Activity && c is ContextWrapper) c = c.baseContext
        d.isShowing && c === top()
    }

    /** The views under v that show: hidden ones and a pager's pages beside the current one do not. */
    private fun all(v: View, out: MutableList<View> = ArrayList()): List<View> {
        if (v.visibility != View.VISIBLE || beside(v)) return out
        out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) all(v.getChildAt(i), out)
        return out
    }

    private fun beside(v: View): Boolean {
        val pager = v.parent as? android.support.v4.view.ViewPager ?: return false
        return pager.width > 0 && Math.abs(v.left - pager.paddingLeft - pager.currentItem * (pager.width + pager.pageMargin)) >= pager.width / 2
    }

    /** The view shown with this id name, text or description (the latest window first). */
    private fun find(what: String): View? {
        val id = app.resources.getIdentifier(what, "id", app.packageName)
        for (root in roots().reversed()) {
            val views = all(root)
            views.firstOrNull { id != 0 && it.id == id }?.let { return onScreen(it) }
            views.firstOrNull { it is TextView && it.text.toString() == what }?.let { return onScreen(it) }
            views.firstOrNull { it.contentDescription?.toString() == what }?.let { return onScreen(it) }
        }
        return scrollTo { id != 0 && it.id == id || it is TextView && it.text.toString() == what || it.contentDescription?.toString() == what }
    }

    /** As a user scrolls to a view below (or beside) the screen's edge: its scroll view or list moves until all of it shows. */
    private fun onScreen(v: View): View {
        val r = android.graphics.Rect()
        if (v.isShown && (!v.getGlobalVisibleRect(r) || r.width() < v.width || r.height() < v.height)) {
            v.requestRectangleOnScreen(android.graphics.Rect(0, 0, v.width, v.height), true)
            layOut()
        }
        return v
    }

    /** A list's row not yet laid out: the user scrolls each list of the screen (the latest window first) until a row shows a view that matches. */
    private fun scrollTo(match: (View) -> Boolean): View? {
        for (root in roots().reversed()) for (list in all(root)) {
            val count = when (list) {
                is android.widget.AbsListView -> list.adapter?.count ?: 0
                is android.support.v7.widget.RecyclerView -> list.adapter?.itemCount ?: 0
                else -> continue
            }
            val scroll = { at: Int ->
                if (list is android.widget.AbsListView) list.setSelection(at) else (list as android.support.v7.widget.RecyclerView).scrollToPosition(at)
                layOut()
            }
            val first = (list as? android.widget.AbsListView)?.firstVisiblePosition
                ?: (list as android.support.v7.widget.RecyclerView).let { rv -> rv.getChildAt(0)?.let { rv.getChildAdapterPosition(it) } ?: 0 }
            for (at in 0 until count) {
                scroll(at)
                all(list).firstOrNull(match)?.let { return onScreen(it) }
            }
            if (count > 0) scroll(maxOf(first, 0)) // not in this list: it goes back to where it was
        }
        return null
    }

    /** The screen is laid out again after a step, as its next frame does (a screen come back to is not laid out by Robolectric's frames). */
    private fun layOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // a list's rows bound in one pass lay out their own content in the next; an unchanged screen is left as it is
        for (round in 1..3) {
            for (r in roots()) if (r.isLayoutRequested) for (pass in 1..2) {
                r.measure(View.MeasureSpec.makeMeasureSpec(r.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(r.height, View.MeasureSpec.EXACTLY))
                r.layout(r.left, r.top, r.right, r.bottom)
            }
            // a view that asked for layout while its parent was laid out (a pager showing a page binds it then) asks again, as a phone's view root has it do
            val asked = roots().flatMap { all(it) }.filter { it.isLayoutRequested && (it.parent as? View)?.isLayoutRequested == false }
            if (asked.isEmpty()) break
            asked.forEach { it.requestLayout() }
        }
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
        top()?.let { a -> items(menuOf(a)).map { it.title }.filter { !it.isNullOrBlank() }.takeIf { it.isNotEmpty() }?.let { println("menu: ${it.joinToString()}") } }
        val toasts = shadowOf(app).shownToasts
        for (t in toasts.drop(minOf(toastsSeen, toasts.size))) {
            val text = ReflectionHelpers.getField<CharSequence?>(shadowOf(t), "text") ?: t.view?.let { v -> all(v).filterIsInstance<TextView>().joinToString(" ") { it.text } }
            println("toast: $text")
        }
        toastsSeen = toasts.size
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

    // ---------------------------------------------------------------- what the user does

    /** A finger's touch on v: down, then (after held ms, when it is held) up; false when v takes no touch. */
    private fun touch(v: View, held: Long = 0): Boolean {
        val t = SystemClock.uptimeMillis()
        val x = v.width / 2f
        val y = v.height / 2f
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        if (!v.dispatchTouchEvent(down)) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(held))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + held, if (held > 0) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    /** Taps the view as a finger does: a list's row, a tab, or the nearest view around it that takes the tap. */
    private fun tap(what: String) {
        var v = find(what) ?: return println("(nothing to tap: $what)")
        while (!v.isClickable && v.parent is View && v.parent !is AdapterView<*> && !v.javaClass.name.endsWith("TabLayout\$TabView")) v = v.parent as View
        val list = v.parent as? AdapterView<*>
        if (list != null && !v.isClickable) {
            val at = list.getPositionForView(v)
            v.isPressed = true
            list.performItemClick(v, at, list.getItemIdAtPosition(at))
            v.isPressed = false
        } else if (!v.isClickable || !touch(v)) v.performClick()
    }

    /** Holds a finger on the view: a list's row, or the nearest view around it that takes a long press. */
    private fun longPress(what: String) {
        var v = find(what) ?: return println("(nothing to press: $what)")
        while (!v.isLongClickable && v.parent is View && v.parent !is AdapterView<*>) v = v.parent as View
        val list = v.parent as? AdapterView<*>
        if (list != null && !v.isLongClickable) {
            val at = list.getPositionForView(v)
            if (list.onItemLongClickListener?.onItemLongClick(list, v, at, list.getItemIdAtPosition(at)) != true) list.showContextMenuForChild(v)
        } else if (!touch(v, ViewConfiguration.getLongPressTimeout() + 100L)) v.performLongClick()
    }

    /** Types into a field: by id name, hint, or the row title beside it; #n is the nth field of the top dialog (or screen). */
    private fun type(what: String, text: String) {
        val fields = { root: View -> all(root).filterIsInstance<EditText>() }
        val v = if (what.startsWith("#")) fields(roots().last()).getOrNull((what.drop(1).toIntOrNull() ?: 1) - 1)
        else find(what) as? EditText ?: roots().reversed().firstNotNullOfOrNull { r -> fields(r).firstOrNull { it.hint?.toString() == what } }
            ?: (find(what)?.parent as? ViewGroup)?.let { fields(it).firstOrNull() } ?: scrollTo { it is EditText && it.hint?.toString() == what } as? EditText
        if (v == null) return println("(no text field: $what)")
        v.requestFocus()
        v.setText(text)
        v.setSelection(v.text.length)
    }

    /** The screen's options menu as its action bar holds it (items shown and in the overflow). */
    private fun menuOf(a: Activity): Menu {
        for (v in all(a.window.decorView)) {
            if (v is android.support.v7.widget.Toolbar && v.menu.size() > 0) return v.menu
            if (v is android.widget.Toolbar && v.menu.size() > 0) return v.menu
        }
        return RoboMenu(a).also { if (a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, it)) a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, it) }
    }

    private fun items(m: Menu): List<MenuItem> = (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }
        .flatMap { if (it.hasSubMenu()) listOf(it) + items(it.subMenu!!) else listOf(it) }

    /** Picks an options-menu item by its title, as from the action bar or its overflow. */
    private fun menu(title: String) {
        val a = top() ?: return
        val item = items(menuOf(a)).firstOrNull { it.title?.toString() == title } ?: return println("(no menu item: $title)")
        if (!item.isEnabled) return println("(menu item disabled: $title)")
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
    }

    /** The action bar's up button. */
    private fun up() {
        val a = top() ?: return
        for (v in all(a.window.decorView)) {
            val nav = when (v) {
                is android.support.v7.widget.Toolbar -> v.navigationIcon
                is android.widget.Toolbar -> v.navigationIcon
                else -> null
            } ?: continue
            (v as ViewGroup).let { tb -> (0 until tb.childCount).map { tb.getChildAt(it) }.firstOrNull { it is ImageButton && it.drawable === nav } }
                ?.let { if (!touch(it)) it.performClick(); return }
        }
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenu(a).add(0, android.R.id.home, 0, "up"))
    }

    /** Pulls the screen's list down to refresh it, or (up) up at its end to load more. */
    private fun pull(up: Boolean = false) {
        val layout = roots().flatMap { all(it) }.filterIsInstance<com.scwang.smart.refresh.layout.SmartRefreshLayout>().firstOrNull()
            ?: return println("(nothing to pull)")
        // pulling up, the finger first scrolls the list to its last row
        if (up) all(layout).firstOrNull { it is android.widget.AbsListView || it is android.support.v7.widget.RecyclerView }?.let { list ->
            if (list is android.widget.AbsListView) list.setSelection((list.adapter?.count ?: 1) - 1)
            else (list as android.support.v7.widget.RecyclerView).scrollToPosition((list.adapter?.itemCount ?: 1) - 1)
            layOut()
        }
        // a finger drags from the top of the list to well below it (up: from its bottom to well above it), slowly, and lets go
        val looper = shadowOf(Looper.getMainLooper())
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        val y0 = if (up) layout.height - 10f else 10f
        val dy = if (up) -layout.height / 20f else layout.height / 20f
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
        for (i in 1..20) {
            looper.idleFor(Duration.ofMillis(20))
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, x, y0 + i * dy, 0))
        }
        looper.idleFor(Duration.ofMillis(20))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, y0 + 20 * dy, 0))
    }

    /** Drags a row of a reorderable list (by its text) onto the row showing target, past each row between, as ItemTouchHelper does. */
    private fun move(what: String, target: String) {
        val from = find(what) ?: return println("(nothing to move: $what)")
        val to = find(target) ?: return println("(no row: $target)")
        var row: View = from
        while (row.parent !is android.support.v7.widget.RecyclerView && row.parent is View) row = row.parent as View
        val rv = row.parent as? android.support.v7.widget.RecyclerView ?: return println("(not a list row: $what)")
        val helper = (0 until rv.itemDecorationCount).map { rv.getItemDecorationAt(it) }
            .filterIsInstance<android.support.v7.widget.helper.ItemTouchHelper>().firstOrNull() ?: return println("(the list does not reorder)")
        val cb = ReflectionHelpers.getField<android.support.v7.widget.helper.ItemTouchHelper.Callback>(helper, "mCallback")
        val vh = rv.findContainingViewHolder(row)!!
        val end = rv.findContainingViewHolder(to)!!.adapterPosition
        if (cb.getMovementFlags(rv, vh) == 0) return println("(this row does not move)")
        cb.onSelectedChanged(vh, android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_DRAG)
        while (vh.adapterPosition != end) {
            val at = vh.adapterPosition
            val next = rv.findViewHolderForAdapterPosition(if (end > at) at + 1 else at - 1) ?: break
            val nextAt = next.adapterPosition
            if (!cb.canDropOver(rv, vh, next) || !cb.onMove(rv, vh, next)) break
            cb.onMoved(rv, vh, at, next, nextAt, 0, 0)
        }
        cb.onSelectedChanged(null, android.support.v7.widget.helper.ItemTouchHelper.ACTION_STATE_IDLE)
        cb.clearView(rv, vh)
    }

    /** Sets the showing date picker to a day (yyyy-mm-dd); its 确定 is then tapped as any button. */
    private fun date(day: String) {
        val (y, m, d) = day.split("-").map { it.toInt() }
        val picker = dialogs().filterIsInstance<DatePickerDialog>().lastOrNull() ?: return println("(no date picker)")
        picker.updateDate(y, m - 1, d)
    }

    // ---------------------------------------------------------------- the phone's own parts

    /** The gallery answers the app's latest request for content (an image) with this file. */
    private fun pick(path: String) {
        val file = File(path)
        if (!file.isFile) return println("(no file: $path)")
        val (by, intent) = outside.lastOrNull { (_, i) ->
            (i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: i).action in listOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK)
        } ?: return println("(nothing asks for a picture)")
        outside.removeIf { it.second === intent }
        by?.let { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile))) }
    }

    private fun clip(text: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", text))

    /** The user leaves the app for the home screen: its screen is paused and stopped. */
    private fun home() {
        stack.lastOrNull()?.pause()?.stop()
    }

    /** The user opens the app again: its last screen comes back, or (when it has none) the launcher starts it. */
    private fun open() {
        val c = stack.lastOrNull()
        when {
            c == null -> launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            c.get().stopped() -> c.restart().resume()
        }
    }

    /** WeChat on this phone: its package, its pay screen named in its metadata, and its provider for mini programs. */
    private fun installWeChat() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = WECHAT
            applicationInfo = ApplicationInfo().apply {
                packageName = WECHAT
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI") }
            }
        })
        Robolectric.setupContentProvider(WeChatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    }

    /** WeChat's provider: a mini program launch is a request that WeChat later answers. */
    class WeChatProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, args: Array<out String>?, o: String?): Cursor? {
            if (uri.lastPathSegment != "launchWXMiniprogram") return null
            asked += Intent("launchWXMiniprogram").putExtra("_wxapi_command_type", 19).putExtra("path", args?.getOrNull(2))
            return MatrixCursor(arrayOf("result"))
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, args: Array<out String>?) = 0
    }

    /** WeChat answers the app's latest request to it: a payment unpaid, a sign-in with a code, a share done, a mini program returned. */
    private fun weChat() {
        val ask = outside.lastOrNull { it.second.hasExtra("_wxapi_command_type") }?.second ?: return println("(nothing asks WeChat)")
        outside.removeIf { it.second === ask }
        val transaction = ask.getStringExtra("_wxapi_basereq_transaction")
        val (entry, resp) = when (ask.getIntExtra("_wxapi_command_type", 0)) {
            5 -> "WXPayEntryActivity" to PayResp().apply {
                errCode = BaseResp.ErrCode.ERR_COMM; errStr = "未支付"; prepayId = ask.getStringExtra("_wxapi_payreq_prepayid")
                extData = ask.getStringExtra("_wxapi_payreq_extdata")
            }
            1 -> "WXEntryActivity" to SendAuth.Resp().apply {
                errCode = BaseResp.ErrCode.ERR_OK; code = "wx" + System.currentTimeMillis(); state = ask.getStringExtra("_wxapi_sendauth_req_state")
            }
            2 -> "WXEntryActivity" to SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK }
            19 -> "WXEntryActivity" to WXLaunchMiniProgram.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; extMsg = "" }
            else -> return println("(WeChat has no answer to this request)")
        }
        resp.transaction = transaction
        val weChat = object : ContextWrapper(app) { override fun getPackageName() = WECHAT }
        MMessageActV2.send(weChat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = "${app.packageName}.wxapi.$entry"
            launchMode = 1
            bundle = Bundle().apply { resp.toBundle(this); putString("wx_token_key", "com.tencent.mm.openapi.token") }
        })
        println("(WeChat answers: ${resp.javaClass.name.substringAfterLast('.')} ${resp.errCode})")
    }

    /**
     * The phone's push service delivers a message (its content, as the app reads it: JSON with msg_id and url) to the
     * app: "push hms <data>" to the HMS service as a data message; else Xiaomi's, which tells the app's receiver it
     * arrived, shows its notification and, when the user taps it, hands the receiver the tapped message.
     */
    private fun push(arg: String) {
        if (arg.startsWith("hms ")) {
            app.startService(Intent(com.huawei.hms.push.HmsMessageService.ACTION).setPackage(app.packageName)
                .setClassName(app, "${app.packageName}.app.main.push.HuaweiPushService")
                .putExtra("message_id", "hms-${SystemClock.uptimeMillis()}").putExtra("data", arg.substringAfter(' ').trim()))
            return println("(HMS delivers a data message)")
        }
        val json = runCatching { org.json.JSONObject(arg) }.getOrNull()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        val message = com.xiaomi.mipush.sdk.MiPushMessage().apply {
            messageId = "mi-${SystemClock.uptimeMillis()}"; notifyId = shadowOf(nm).size() + 1; isNotified = true; content = arg
            title = json?.optString("title").orEmpty().ifEmpty { "新消息" }; description = json?.optString("description").orEmpty()
        }
        val receive = { action: String -> Intent(action).setPackage(app.packageName).putExtra(com.xiaomi.mipush.sdk.PushMessageReceiver.KEY_MESSAGE, message) }
        app.sendBroadcast(receive(com.xiaomi.mipush.sdk.PushMessageReceiver.ACTION_ARRIVED))
        nm.notify(message.notifyId, android.app.Notification.Builder(app, "push").setContentTitle(message.title).setContentText(message.description)
            .setSmallIcon(app.applicationInfo.icon).setAutoCancel(true)
            .setContentIntent(android.app.PendingIntent.getBroadcast(app, message.notifyId, receive(com.xiaomi.mipush.sdk.PushMessageReceiver.ACTION_RECEIVE),
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT)).build())
        println("(notification: ${message.title} ${message.description})")
        settle(2000)
        // the user taps the notification: the service hands the tapped message to the receiver
        val shown = shadowOf(nm).getNotification(message.notifyId) ?: return println("(no notification)")
        nm.cancel(message.notifyId)
        val before = top()
        shown.contentIntent.send()
        settle(300)
        val page = top()?.window?.decorView?.let { all(it) }?.filterIsInstance<android.webkit.WebView>()?.firstOrNull()?.url
        println("(notification tapped: ${message.title}${if (top() === before) "" else listOfNotNull("; opens", top()?.javaClass?.simpleName, page).joinToString(" ")})")
    }

    companion object {
        const val WECHAT = "com.tencent.mm"
        /** What reached WeChat through its provider, for the host to take in. */
        val asked = java.util.concurrent.ConcurrentLinkedQueue<Intent>()
    }
}
