package com.dortabex.cashier.app.main

import android.widget.EditText
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.main.activity.RegFastActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.launch
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.startServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class RegisterShopTest {
    @Test
    fun anUnknownPhoneIsSentToRegisterAndTheNewShopOpens() {
        val server = startServer()
        try {
            launch()
            val login = next(LoginActivity::class.java)
            login.findViewById<EditText>(ViewIds.add_shop_name_edit).setText("13812345678")
            login.findViewById<android.view.View>(ViewIds.add_shop_reg_btn).performClick()

            val reg = next(RegFastActivity::class.java)
            reg.findViewById<android.view.View>(R.id.row_btn_btn).performClick()
            val refused = dialog()
            assertEquals(0, CApp.database.shopDao().listShops().size) // an empty name is refused
            refused.dismiss()

            reg.findViewById<EditText>(R.id.row_text_edit).setText("我的小店")
            reg.findViewById<android.view.View>(R.id.row_btn_btn).performClick()
            next(ShopActivity::class.java)
            assertEquals(listOf("我的小店"), CApp.database.shopDao().listShops().map { it.shopName })

            launch() // started again, the app goes straight to the shop
            next(ShopActivity::class.java)
        } finally {
            server.stop()
        }
    }
}
