package com.dortabex.cashier.testing

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.ui.ids.ViewIds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.main.activity.RegFastActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

/** The server stand-in, in-process on a free loopback port, with the app pointed at it. */
fun startServer(): Server {
    // a background task of an earlier test (a telemetry upload to its stopped server) must not end this JVM through
    // the app's crash reporter, which exits the process: such leftovers are only printed
    Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("uncaught in ${t.name}: $e") }
    val file = File.createTempFile("server", ".json").apply { delete(); deleteOnExit() }
    val server = Server(file)
    System.setProperty("cashier.server", "http://127.0.0.1:${server.start(0)}")
    return server
}

private val app get() = RuntimeEnvironment.getApplication()

/** Waits for the app to start the next screen of class cls and starts it as Android would. */
fun <T : Activity> next(cls: Class<T>, ms: Long = 10_000): T {
    var intent: Intent? = null
    assertTrue("${cls.simpleName} not started", waitUntil(ms) {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            ?.also { intent = it } != null
    })
    if (intent!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) closeAll() // as Android does: the task's screens go first
    return Robolectric.buildActivity(cls, intent).also { screens += it }.setup().get()
}

/** The screens that launch() and next() started, in order. */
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
