package com.dortabex.cashier.app.shop

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import com.dortabex.cashier.app.kefu.CaptureScreenService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 22: sharing the screen with customer service. Nothing in the app starts the service (its caller, the other
 * version's customer-service screen, is not in the tree): it is started here with the intent that caller builds.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureScreenTest {
    @Test
    fun theRecordingNotificationShowsUntilHangUp() {
        val app = RuntimeEnvironment.getApplication()
        // a service in the foreground needs its permission (Android 9 on)
        assertTrue(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
            .contains(Manifest.permission.FOREGROUND_SERVICE))
        // the user allowed the capture: the system's answer to createScreenCaptureIntent comes with the start
        val start = Intent(app, CaptureScreenService::class.java).setAction("start")
            .putExtra("code", Activity.RESULT_OK).putExtra("data", Intent())
        val controller = Robolectric.buildService(CaptureScreenService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("录屏中", shown.extras.getString(Notification.EXTRA_TITLE))

        val hangUp = shown.actions.single { it.title == "挂断" }.actionIntent
        assertTrue(shadowOf(hangUp).isServiceIntent)
        controller.withIntent(shadowOf(hangUp).savedIntent).startCommand(0, 2) // the user taps 挂断
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
