package com.dortabex.cashier.app.shop

import android.content.Intent
import android.widget.TextView
import app.ui.ids.ViewIds
import cashier.server.UploadSeeds
import com.dortabex.cashier.R
import com.dortabex.cashier.testing.pullDown
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.UpgradeDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Job 100: a newer release on the server is downloaded and offered in a dialog that can't be cancelled; confirming installs it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AppUpdateTest {
    private val apk = ByteArray(20_000) { (it * 31 % 251).toByte() }

    private fun upgradeDialog() = ShadowDialog.getShownDialogs().filterIsInstance<UpgradeDialog>().lastOrNull { it.isShowing }

    @Test
    fun aNewerReleaseIsOfferedAndInstalled() {
        val server = startServer()
        try {
            UploadSeeds.release(server, 80, "新版本：会员卡可导出", "cashier-80.apk", apk)
            val home = openNewShop() // the device registration answers the update offer
            pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)) // 首页 pulled down
            assertTrue("no upgrade dialog", waitUntil(15_000) { upgradeDialog() != null })
            val dialog = upgradeDialog()!!
            assertEquals("新版本：会员卡可导出", dialog.findViewById<TextView>(R.id.upgrade_message)!!.text.toString())
            dialog.onBackPressed()
            assertTrue(dialog.isShowing) // it can't be cancelled

            dialog.findViewById<android.view.View>(R.id.upgrade_confirm_btn)!!.performClick()
            val saved = File(RuntimeEnvironment.getApplication().cacheDir, "cashier.apk")
            assertTrue(waitUntil { saved.exists() })
            assertArrayEquals(apk, saved.readBytes())
            val install = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSameVersionIsNotOffered() {
        val server = startServer()
        try {
            UploadSeeds.release(server, 79, "当前版本", "cashier-79.apk", apk)
            val home = openNewShop()
            pullDown(home.findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh))
            assertFalse(waitUntil(4_000) { upgradeDialog() != null })
        } finally {
            server.stop()
        }
    }
}
