package com.dortabex.cashier.app.manage

import android.content.Intent
import android.widget.CompoundButton
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.EmployeeAddActivity
import com.dortabex.cashier.app.manage.activity.EmployeeEditActivity
import com.dortabex.cashier.app.manage.activity.EmployeeListActivity
import com.dortabex.cashier.app.manage.activity.EmployeeRecordActivity
import com.dortabex.cashier.app.setting.activity.CashierAddActivity
import com.dortabex.cashier.app.setting.activity.CashierEditActivity
import com.dortabex.cashier.app.setting.activity.CashiersActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.UserSync
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.LooperMode

/** Jobs 23-26: the boss adds, invites, edits and deletes cashiers, shareholders and employees. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StaffTest {
    @Test
    fun aShareholderIsAddedListedAsInvitedAndGetsTheInviteBySms() {
        val server = startServer()
        try {
            val shop = openNewShop()
            shop.openTab(R.id.shop_nav_manage)
            shop.tap("收银员、股东")
            val list = nextController(CashiersActivity::class.java)
            shadowOf(list.get()).clickMenuItem(R.id.action_text_btn)
            val add = next(CashierAddActivity::class.java)
            add.type("填写11位手机号", "1391234")
            add.type("填写名称", "小李")
            add.tap("保存")
            expectAlert("手机号格式错误！") // a short phone is refused before anything is sent
            assertEquals(0, server.rows("users") { it["role"].asInt == 4 }.size)

            add.type("填写11位手机号", "13912345678")
            (add.window.decorView.views().first { it is CompoundButton } as CompoundButton).performClick() // 股东
            add.tap("保存")
            val sms = nextIntent(Intent.ACTION_SENDTO)
            assertEquals("smsto:13912345678", sms.dataString)
            assertTrue(sms.getStringExtra("sms_body")!!.contains("【我的小店】店的收银员邀请"))
            val row = server.rows("users") { it["role"].asInt == 4 }.single()
            assertEquals("小李", row["real_name"].asString)
            assertEquals(1, row["privilege_data"].asInt)
            assertTrue(add.isFinishing)

            list.pause().resume()
            assertTrue(waitUntil { list.get().texts().containsAll(listOf("小李", "待邀请")) })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aCashierIsRenamedUnboundAndDeleted() {
        val server = startServer()
        try {
            val shop = openNewShop()
            shop.openTab(R.id.shop_nav_manage)
            shop.tap("收银员、股东")
            val list = nextController(CashiersActivity::class.java)
            shadowOf(list.get()).clickMenuItem(R.id.action_text_btn)
            val add = next(CashierAddActivity::class.java)
            add.type("填写11位手机号", "13912345678")
            add.type("填写名称", "小李")
            add.tap("保存")
            nextIntent(Intent.ACTION_SENDTO)
            list.pause().resume()

            list.get().tap("小李")
            val edit = next(CashierEditActivity::class.java)
            edit.tap("发送邀请") // not bound yet: the invite can be shared again
            assertTrue(nextIntent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT)!!.contains("cashier_bind?key="))
            edit.type("填写名称", "李收银")
            edit.tap("保存")
            assertTrue(waitUntil { edit.isFinishing })
            assertEquals("李收银", server.rows("users") { it["role"].asInt == 4 }.single()["real_name"].asString)

            // 李收银 joins by the invite on his phone (the server binds his device), then the boss unbinds it
            val row = server.rows("users") { it["role"].asInt == 4 }.single()
            row.addProperty("device_id", "a1b2c3d4-e5f6-7788-99aa-bbccddeeff00")
            server.store("users", row["uid"].asString, row)
            var synced = false
            UserSync.syncUsers(row["sid"].asInt) { _, _, _ -> synced = true }
            assertTrue(waitUntil { synced })
            list.pause().resume()
            assertTrue(waitUntil { "已绑定" in list.get().texts() })
            list.get().tap("李收银")
            val bound = next(CashierEditActivity::class.java)
            bound.tap("解除绑定")
            dialog().press(DialogPositive) // 确定解除
            assertTrue(waitUntil { bound.isFinishing })
            assertEquals("", server.rows("users") { it["role"].asInt == 4 }.single()["device_id"].asString)
            list.pause().resume()
            assertTrue(waitUntil { "待邀请" in list.get().texts() })

            list.get().tap("李收银")
            val edit2 = next(CashierEditActivity::class.java)
            shadowOf(edit2).clickMenuItem(R.id.action_text_btn) // 删除
            dialog().press(DialogPositive)
            assertTrue(waitUntil { edit2.isFinishing })
            assertEquals(0, server.rows("users") { it["role"].asInt == 4 }.size)
            assertEquals(0, CApp.database.userDao().listUsersBySid(CApp.database.shopDao().listShops()[0].sid).size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun anEmployeeIsAddedGetsItsWeChatQrAndIsDeleted() {
        val server = startServer()
        try {
            val shop = openNewShop()
            shop.openTab(R.id.shop_nav_manage)
            shop.tap("员工")
            val list = nextController(EmployeeListActivity::class.java)
            shadowOf(list.get()).clickMenuItem(R.id.action_text_btn)
            val add = next(EmployeeAddActivity::class.java)
            add.tap("保存")
            expectAlert("请填写员工名称")
            add.type("填写名称或艺名", "小王")
            add.tap("保存")
            val edit = next(EmployeeEditActivity::class.java) // opens on the new employee, asking for its WeChat QR
            val row = server.rows("users") { it["role"].asInt == 2 }.single()
            assertEquals("小王", row["real_name"].asString)
            assertEquals(row["uid"].asInt, edit.intent.getIntExtra("uid", 0))

            list.pause().resume()
            list.get().tap("小王")
            val record = next(EmployeeRecordActivity::class.java)
            shadowOf(record).clickMenuItem(R.id.action_text_btn) // 删除
            // the edit screen's WeChat QR dialog may show up later than this one: press this one's button
            var confirm: android.app.Dialog? = null
            assertTrue(waitUntil { ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.texts().any { t -> t.startsWith("删除后") } }?.also { confirm = it } != null })
            confirm!!.press(DialogPositive)
            assertTrue(waitUntil { record.isFinishing })
            assertEquals(0, server.rows("users") { it["role"].asInt == 2 }.size)
            list.pause().resume()
            assertTrue(waitUntil { "小王" !in list.get().texts() })
        } finally {
            server.stop()
        }
    }
}
