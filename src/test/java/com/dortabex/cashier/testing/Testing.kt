package com.dortabex.cashier.testing

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.ui.ids.ViewIds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.main.activity.RegFastActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.utils.BroadcastHelper
import com.fenbenor.data.ShopRepository
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Lets time pass until cond holds: the main looper runs due tasks while background threads (network) go on. */
fun waitUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return true
        Thread.sleep(20)
    }
    return cond()
}

/**
 * The server stand-in, in-process on a free loopback port, with the app pointed at it; data: what the operator
 * published beforehand (a JSON object of tables of rows by id), when the test needs it.
 */
fun startServer(data: String? = null): Server {
    // a background task of an earlier test (a telemetry upload to its stopped server) must not end this JVM through
    // the app's crash reporter, which exits the process: such leftovers are only printed
    Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: $e") }
    val file = File.createTempFile("server", ".json").apply { delete(); deleteOnExit() }
    data?.let { file.writeText(it) }
    val server = Server(file)
    System.setProperty("cashier.server", "http://127.0.0.1:${server.start(0)}")
    return server
}

/** Runs action with the server out of reach (stopped), then starts it again, on another port the app is pointed at. */
fun Server.down(action: () -> Unit) {
    stop()
    try {
        action()
    } finally {
        System.setProperty("cashier.server", "http://127.0.0.1:${start(0)}")
    }
}

/** Base of a test class whose tests each run against a fresh server stand-in (server), stopped after the test. */
abstract class ServerTest {
    lateinit var server: Server

    @Before
    fun startTheServer() {
        server = startServer()
    }

    @After
    fun stopTheServer() = server.stop()
}

private val app get() = RuntimeEnvironment.getApplication()

/** Waits for the app to start a screen of class cls, without starting it: the intent it was given. */
fun startedIntent(cls: Class<*>, ms: Long = 10_000): Intent {
    var intent: Intent? = null
    assertTrue("${cls.simpleName} not started", waitUntil(ms) {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            ?.also { intent = it } != null
    })
    return intent!!
}

/** Waits for the app to start the next screen of class cls and starts it as Android would. */
fun <T : Activity> next(cls: Class<T>, ms: Long = 10_000): T = nextController(cls, ms).get()

/** As next(), giving the screen's controller (to pause and resume it as when the user comes back to it). */
fun <T : Activity> nextController(cls: Class<T>, ms: Long = 10_000): ActivityController<T> {
    val intent = startedIntent(cls, ms)
    if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) closeAll() // as Android does: the task's screens go first
    return Robolectric.buildActivity(cls, intent).also { screens += it }.setup()
}

/** Starts a screen directly with intent (its own, by default), for a screen that nothing in the app opens; it. */
fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
    Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()

/** The screens that launch(), start() and next() started, in order. */
private val screens = mutableListOf<ActivityController<out Activity>>()

private fun closeAll() { // the screens of an earlier test belong to another app instance: only forgotten
    screens.filter { !it.get().isDestroyed && it.get().application === app }.forEach { runCatching { it.pause().stop() }; it.destroy() }
    screens.clear()
}

/** Starts the app from its launcher with its permissions granted (screens of an earlier start closed first): the boot screen. */
fun launch(): BootActivity {
    shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions)
    return Robolectric.buildActivity(BootActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        .also { closeAll(); screens += it }.setup().get()
}

/** As a user does on a fresh server: launch, type a new phone on the sign-in screen, register a shop; its main screen. */
fun openNewShop(name: String = "我的小店", phone: String = "13812345678"): ShopActivity {
    launch()
    val login = next(LoginActivity::class.java)
    login.findViewById<EditText>(ViewIds.add_shop_name_edit).setText(phone)
    login.findViewById<View>(ViewIds.add_shop_reg_btn).performClick()
    val reg = next(RegFastActivity::class.java)
    reg.findViewById<EditText>(R.id.row_text_edit).setText(name)
    reg.findViewById<View>(R.id.row_btn_btn).performClick()
    return next(ShopActivity::class.java)
}

/**
 * Runs the shop's sync (SyncService) until the app holds the server's rows: one started as the home screen starts it
 * each time it shows, or, byApp, the one the app itself started (waited for).
 */
fun syncNow(byApp: Boolean = false) {
    if (!byApp) SyncService.launch(app, ShopRepository.activeShop!!)
    var intent: Intent? = null
    assertTrue("no sync started", waitUntil {
        generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == SyncService::class.java.name }
            ?.also { intent = it } != null
    })
    var done = false
    val receiver = ContextWrapper(app)
    BroadcastHelper.instance.registerReceiver(receiver, BroadcastHelper.BroadcastActions.syncShopDataCompleteAction) { done = true }
    Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
    assertTrue("sync did not finish", waitUntil(20_000) { done })
    BroadcastHelper.instance.unregisterReceiver(receiver)
}

// What a user does on a screen: read and tap texts, type into fields, find, answer and close dialogs.

/** This view and every view under it. */
fun View.views(): List<View> = if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).views() } else listOf(this)

/** The views under this one that a user can see (those under a hidden view are not). */
private fun View.seen(): List<View> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> listOf(this) + (0 until childCount).flatMap { getChildAt(it).seen() }
    else -> listOf(this)
}

/** The texts shown under this view, in screen order. */
fun View.texts(): List<String> = seen().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

/** The texts the screen shows; tall: laid out tall first, so that every list row exists (to tell what does not show). */
fun Activity.texts(tall: Boolean = false): List<String> = window.decorView.also { if (tall) layOut() }.texts()

fun Dialog.texts(): List<String> = window!!.decorView.texts()

/** Lays the screen out tall enough for every list row to exist (Robolectric lays out only the screen started last). */
fun Activity.layOut() {
    val d = window.decorView
    d.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
    d.layout(0, 0, 720, 8000)
}

/** The shown views under this one whose text is text (or starts with it, when prefix). */
fun View.withText(text: String, prefix: Boolean = false): List<TextView> = seen().filterIsInstance<TextView>()
    .filter { it.text.toString() == text || prefix && it.text.toString().startsWith(text) }

/** Waits until text shows under this view (failing with what shows instead); the view showing it. */
fun View.expect(text: String, prefix: Boolean = false, ms: Long = 10_000): TextView {
    var found: TextView? = null
    assertTrue("no \"$text\" among ${texts()}", waitUntil(ms) { found = withText(text, prefix).firstOrNull(); found != null })
    return found!!
}

/**
 * Waits until the screen shows text (laying it out tall when the text is not there yet: it may be in a list row below
 * the fold); the view showing it (the nth such, counted from 0, when the text shows more than once).
 */
fun Activity.expect(text: String, prefix: Boolean = false, ms: Long = 10_000, nth: Int = 0): TextView {
    var found: TextView? = null
    assertTrue("no \"$text\" on ${javaClass.simpleName}: ${texts()}", waitUntil(ms) {
        found = window.decorView.withText(text, prefix).getOrNull(nth) ?: layOut().let { window.decorView.withText(text, prefix).getOrNull(nth) }
        found != null
    })
    return found!!
}

/** Waits until the screen shows each of the texts. */
fun Activity.expectAll(vararg texts: String) = texts.forEach { expect(it) }

/** Taps the view as a finger does: the nearest view around it that takes the tap (a list's row, a switch, a button). */
fun View.tap() {
    var v: View = this
    while (!v.hasOnClickListeners() && v !is CompoundButton && v.parent is View) {
        val list = v.parent as? AdapterView<*>
        if (list != null) {
            val at = list.getPositionForView(v)
            list.performItemClick(v, at, list.getItemIdAtPosition(at))
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        v = v.parent as View
    }
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for text to show under this view (a page, a dialog's window), then taps it. */
fun View.tap(text: String, prefix: Boolean = false) = expect(text, prefix).tap()

/** Waits for the screen to show text (or a text starting with it, when prefix), then taps it (the nth such, from 0). */
fun Activity.tap(text: String, prefix: Boolean = false, nth: Int = 0) = expect(text, prefix, nth = nth).tap()

/** Waits for the screen to show text, then holds a finger on it (the nearest view around it that takes a long tap). */
fun Activity.longTap(text: String, prefix: Boolean = false) {
    var v: View = expect(text, prefix)
    while (!v.isLongClickable && v.parent is View) v = v.parent as View
    v.performLongClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the screen's view of this id (a button). */
fun Activity.tap(id: Int) {
    (findViewById<View>(id)?.takeIf { it.isShown } ?: layOut().let { findViewById<View>(id) }).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps what the dialog shows as text (a button, a list item). */
fun Dialog.tap(text: String) = window!!.decorView.tap(text)

/** Types text into the field whose hint is label, or else into the form row titled label. */
fun Activity.type(label: String, text: String) {
    var field: EditText? = null
    assertTrue("no field \"$label\" on ${javaClass.simpleName}: ${texts()}", waitUntil {
        val root = window.decorView
        field = root.seen().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == label }
            ?: root.withText(label).filter { it !is EditText }.firstNotNullOfOrNull { (it.parent as? ViewGroup)?.views()?.filterIsInstance<EditText>()?.firstOrNull() }
        field != null
    })
    field!!.setText(text)
}

/** Opens a tab of the shop's main screen by its menu id (R.id.shop_nav_manage ...), as tapping it does. */
fun Activity.openTab(id: Int) {
    findViewById<BottomNavigationView>(R.id.shop_nav).selectedItemId = id
    waitUntil(300) { false }
}

/** The user comes back to a screen (the one above it closed). */
fun backTo(screen: Activity) {
    InstrumentationRegistry.getInstrumentation().runOnMainSync { InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen) }
    waitUntil(300) { false }
}

/** The dialog showing last, once one shows. */
fun dialog(): Dialog {
    assertTrue("no dialog", waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
    return ShadowDialog.getLatestDialog()
}

/** Waits for a showing dialog with a text that holds text (the latest such: a progress dialog may show over it); it. */
fun dialogSaying(text: String, ms: Long = 10_000): Dialog {
    var found: Dialog? = null
    assertTrue("no dialog saying \"$text\": ${ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.texts() }}", waitUntil(ms) {
        found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.texts().any { t -> text in t } }; found != null
    })
    return found!!
}

/** The message of an alert dialog. */
fun Dialog.message(): String = findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

/** Presses a button of an alert dialog (either kind): DialogInterface.BUTTON_POSITIVE ... */
fun Dialog.press(which: Int) {
    when (this) {
        is android.support.v7.app.AlertDialog -> getButton(which).performClick()
        is android.app.AlertDialog -> getButton(which).performClick()
        else -> throw AssertionError("not an alert: $this")
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Presses the dialog's confirming button. */
fun Dialog.ok() = press(DialogInterface.BUTTON_POSITIVE)

/** Types into the dialog's fields (in order) and confirms. */
fun Dialog.answer(vararg texts: String) {
    val edits = window!!.decorView.views().filterIsInstance<EditText>()
    texts.forEachIndexed { i, t -> edits[i].setText(t) }
    ok()
}

/** The text of the latest toast (the app's ToastUtils shows its text in a view of its own). */
fun lastToast(): String? {
    shadowOf(Looper.getMainLooper()).idle()
    val toast = ShadowToast.getLatestToast() ?: return null
    return ShadowToast.getTextOfLatestToast() ?: toast.view?.texts()?.firstOrNull()
}

/** The text of the toast that action shows (toasts may be posted: waited for). */
fun toastOf(action: () -> Unit): String? {
    ShadowToast.reset()
    action()
    waitUntil(2_000) { ShadowToast.getLatestToast() != null }
    return lastToast()
}

/** The user pulls the list down (SmartRefreshLayout's own pull animation does not run here): its refresh listener runs. */
fun pullDown(layout: com.scwang.smart.refresh.layout.SmartRefreshLayout) {
    org.robolectric.util.ReflectionHelpers.getField<com.scwang.smart.refresh.layout.listener.OnRefreshListener>(layout, "mRefreshListener").onRefresh(layout)
}
