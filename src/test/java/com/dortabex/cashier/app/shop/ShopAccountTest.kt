package com.dortabex.cashier.app.shop

import android.widget.EditText
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.main.activity.PhoneVerifyActivity
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.down
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.AccountPrefs
import com.fenbenor.data.ShopRepository
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Jobs 6 (bind the account phone) and 11 (edit the shop's details), from the 门店 tab of a boss. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp")
class ShopAccountTest {
    @Test
    fun theBossChangesTheShopPhoneAndAShortNumberIsRefused() {
        val server = startServer()
        try {
            val shop = openNewShop("街角花店")
            shop.openTab(R.id.shop_nav_shop)
            dialog().tap("稍后再说") // the warning about the unbound phone
            shop.tap("街角花店") // the shop header
            val edit = next(ShopEditActivity::class.java)

            edit.tap("点击设置") // 预约电话
            dialog().answer("123")
            waitUntil(1000) { false }
            assertEquals("", server.table("shops").getAsJsonObject("${ShopRepository.activeShop!!.sid}")["tel"].asString) // 无效号码: nothing sent

            edit.tap("点击设置")
            dialog().answer("010-88886666")
            edit.expect("010-88886666")
            val sid = ShopRepository.activeShop!!.sid
            assertEquals("010-88886666", server.table("shops").getAsJsonObject("$sid")["tel"].asString)
            assertEquals("010-88886666", ShopRepository.activeShop!!.tel)

            server.down { // the server cannot take the change: the shop keeps its phone
                edit.tap("010-88886666")
                dialog().answer("010-12345678")
                waitUntil(1000) { false }
            }
            assertEquals("010-88886666", ShopRepository.activeShop!!.tel)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSafetyWarningLeadsToBindingAPhoneBySmsCode() {
        val server = startServer()
        val sms = mutableListOf<String>()
        val out = System.out
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) {
                x?.let { Regex("SMS code for \\d+ \\(\\w+\\): (\\d{4})").find(it)?.let { m -> sms += m.groupValues[1] } }
                super.println(x)
            }
        })
        try {
            val shop = openNewShop("街角花店")
            shop.openTab(R.id.shop_nav_shop)
            dialogSaying("前往绑定").tap("前往绑定")
            val account = next(AccountActivity::class.java)
            account.tap("绑定手机号")
            dialog().answer("13612345678")
            val verify = next(PhoneVerifyActivity::class.java)
            assertTrue(waitUntil { sms.isNotEmpty() })
            verify.findViewById<EditText>(ViewIds.phone_verify_edit).setText("0000".takeIf { it != sms.last() } ?: "1111")
            waitUntil(1500) { false }
            assertEquals("", AccountPrefs.devicePhoneNumber) // a wrong code binds nothing
            verify.findViewById<EditText>(ViewIds.phone_verify_edit).setText(sms.last())
            assertTrue(waitUntil { AccountPrefs.devicePhoneNumber == "13612345678" })
            assertTrue(server.table("accounts").entrySet().any { it.value.asJsonObject["phone_number"].asString == "13612345678" })
            assertEquals(listOf("街角花店"), com.dortabex.cashier.application.CApp.database.shopDao().listShops().map { it.shopName }) // the shop stays with the account
        } finally {
            System.setOut(out)
            server.stop()
        }
    }
}
