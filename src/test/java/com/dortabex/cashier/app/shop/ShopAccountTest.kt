package com.dortabex.cashier.app.shop

import android.widget.EditText
import app.ui.ids.ViewIds
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.main.activity.PhoneVerifyActivity
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.AccountPrefs
import com.fenbenor.data.ShopRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import java.io.PrintStream

/** Jobs 6 (bind the account phone) and 11 (edit the shop's details), from the 门店 tab of a boss. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp")
class ShopAccountTest {
    private fun dialogEdit() = findAll(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<EditText>().first()

    private fun findAll(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { findAll(v.getChildAt(it)) } else emptyList()

    private fun tapDialog(text: String) {
        var v = findText(ShadowDialog.getLatestDialog().window!!.decorView, text)!!
        while (!v.isClickable) v = v.parent as android.view.View
        v.performClick()
    }

    @Test
    fun theBossChangesTheShopPhoneAndAShortNumberIsRefused() {
        val server = startServerWith("{}")
        try {
            val shop = openNewShop("街角花店")
            openTab(shop, 3)
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }) // the warning about the unbound phone
            tapDialog("稍后再说")
            tapText(shop, "街角花店") // the shop header
            val edit = next(ShopEditActivity::class.java)

            tapText(edit, "点击设置") // 预约电话
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            dialogEdit().setText("123")
            tapDialog("确定")
            waitUntil(1000) { false }
            assertEquals("", server.table("shops").getAsJsonObject("${ShopRepository.activeShop!!.sid}")["tel"].asString) // 无效号码: nothing sent

            tapText(edit, "点击设置")
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            dialogEdit().setText("010-88886666")
            tapDialog("确定")
            assertTrue(waitUntil { findText(edit.window.decorView, "010-88886666") != null })
            val sid = ShopRepository.activeShop!!.sid
            assertEquals("010-88886666", server.table("shops").getAsJsonObject("$sid")["tel"].asString)
            assertEquals("010-88886666", ShopRepository.activeShop!!.tel)
        } finally {
            server.stop()
        }
    }

    @Test
    fun theSafetyWarningLeadsToBindingAPhoneBySmsCode() {
        val server = startServerWith("{}")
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
            openTab(shop, 3)
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && findText(ShadowDialog.getLatestDialog().window!!.decorView, "前往绑定") != null })
            tapDialog("前往绑定")
            val account = next(AccountActivity::class.java)
            tapText(account, "绑定手机号")
            assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
            dialogEdit().setText("13612345678")
            tapDialog("确定")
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
