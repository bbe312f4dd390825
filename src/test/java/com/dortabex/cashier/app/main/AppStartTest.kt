package com.dortabex.cashier.app.main

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v7.app.AlertDialog
import android.widget.TextView
import app.ui.ids.ViewIds
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppStartTest {

    @Test
    fun launcherStartsBootWhichOffersRetryWithoutServer() {
        System.setProperty("cashier.server", "http://127.0.0.1:9") // nothing listens there
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is CApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(BootActivity::class.java.name, launch.component!!.className)
        // the user allows what the app asks for; Android grants the normal permissions at install
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions)

        val boot = Robolectric.buildActivity(BootActivity::class.java, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        val tip = boot.findViewById<TextView>(ViewIds.boot_tip)
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val retry = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("正在联网注册设备", tip.text.toString())

        retry.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() !== retry && ShadowDialog.getLatestDialog()?.isShowing == true })
    }
}
