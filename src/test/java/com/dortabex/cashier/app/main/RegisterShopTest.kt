package com.dortabex.cashier.app.main

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.main.activity.RegFastActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.startServer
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
class RegisterShopTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Waits for the app to start the next screen and starts it as Android would. */
    private fun <T : Activity> next(cls: Class<T>): T {
        var intent: Intent? = null
        assertTrue(waitUntil { shadowOf(app).nextStartedActivity?.also { intent = it }?.component?.className == cls.name })
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun anUnknownPhoneIsSentToRegisterAndTheNewShopOpens() {
        val server = startServer()
        try {
            shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions)
            Robolectric.buildActivity(BootActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
            val login = next(LoginActivity::class.java)
            login.findViewById<EditText>(ViewIds.add_shop_name_edit).setText("13812345678")
            login.findViewById<android.view.View>(ViewIds.add_shop_reg_btn).performClick()

            val reg = next(RegFastActivity::class.java)
            reg.findViewById<android.view.View>(R.id.row_btn_btn).performClick()
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            assertEquals(0, CApp.database.shopDao().listShops().size) // an empty name is refused
            ShadowDialog.getLatestDialog().dismiss()

            reg.findViewById<EditText>(R.id.row_text_edit).setText("我的小店")
            reg.findViewById<android.view.View>(R.id.row_btn_btn).performClick()
            next(ShopActivity::class.java)
            assertEquals(listOf("我的小店"), CApp.database.shopDao().listShops().map { it.shopName })
        } finally {
            server.stop()
        }
    }
}
