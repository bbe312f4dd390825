package com.dortabex.cashier.app.manage

import android.app.Activity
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
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.views
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.UserSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode

/** Jobs 23-26: the boss adds, invites, edits and deletes cashiers, shareholders and employees. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class StaffTest : ServerTest() {
    /** A new shop's 管理 tab → the staff row → 添加: the list (to come back to) and the add screen. */
    private fun <L : Activity, A : Activity> openAdd(row: String, list: Class<L>, add: Class<A>): Pair<ActivityController<L>, A> {
        val shop = openNewShop()
        shop.openTab(R.id.shop_nav_manage)
        shop.tap(row)
        val staff = nextController(list)
        shadowOf(staff.get()).clickMenuItem(R.id.action_text_btn)
        return staff to next(add)
    }

    /** The user types the cashier's phone and name and saves. */
    private fun saveCashier(add: CashierAddActivity, phone: String, name: String) {
        add.type("填写11位手机号", phone)
        add.type("填写名称", name)
        add.tap("保存")
    }

    /** Back on the list, the user opens the cashier's edit screen. */
    private fun editCashier(list: ActivityController<CashiersActivity>, name: String): CashierEditActivity {
        list.pause().resume()
        list.get().tap(name)
        return next(CashierEditActivity::class.java)
    }

    private fun cashiers() = server.rows("users") { it["role"].asInt == 4 }

    @Test
    fun aShareholderIsAddedListedAsInvitedAndGetsTheInviteBySms() {
        val (list, add) = openAdd("收银员、股东", CashiersActivity::class.java, CashierAddActivity::class.java)
        saveCashier(add, "1391234", "小李")
        dialogSaying("手机号格式错误！").dismiss() // a short phone is refused before anything is sent
        assertEquals(0, cashiers().size)

        add.type("填写11位手机号", "13912345678")
        (add.window.decorView.views().first { it is CompoundButton } as CompoundButton).performClick() // 股东
        add.tap("保存")
        val sms = nextIntent(Intent.ACTION_SENDTO)
        assertEquals("smsto:13912345678", sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("【我的小店】店的收银员邀请"))
        val row = cashiers().single()
        assertEquals("小李", row["real_name"].asString)
        assertEquals(1, row["privilege_data"].asInt)
        assertTrue(add.isFinishing)

        list.pause().resume()
        assertTrue(waitUntil { list.get().texts().containsAll(listOf("小李", "待邀请")) })
    }

    @Test
    fun aCashierIsRenamedUnboundAndDeleted() {
        val (list, add) = openAdd("收银员、股东", CashiersActivity::class.java, CashierAddActivity::class.java)
        saveCashier(add, "13912345678", "小李")
        nextIntent(Intent.ACTION_SENDTO)

        val edit = editCashier(list, "小李")
        edit.tap("发送邀请") // not bound yet: the invite can be shared again
        assertTrue(nextIntent(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT)!!.contains("cashier_bind?key="))
        edit.type("填写名称", "李收银")
        edit.tap("保存")
        assertTrue(waitUntil { edit.isFinishing })
        assertEquals("李收银", cashiers().single()["real_name"].asString)

        // 李收银 joins by the invite on his phone (the server binds his device), then the boss unbinds it
        val row = cashiers().single()
        row.addProperty("device_id", "a1b2c3d4-e5f6-7788-99aa-bbccddeeff00")
        server.put("users", row["uid"].asString, row)
        var synced = false
        UserSync.syncUsers(row["sid"].asInt) { _, _, _ -> synced = true }
        assertTrue(waitUntil { synced })
        list.pause().resume()
        assertTrue(waitUntil { "已绑定" in list.get().texts() })
        val bound = editCashier(list, "李收银")
        bound.tap("解除绑定")
        dialog().ok() // 确定解除
        assertTrue(waitUntil { bound.isFinishing })
        assertEquals("", cashiers().single()["device_id"].asString)
        list.pause().resume()
        assertTrue(waitUntil { "待邀请" in list.get().texts() })

        val unbound = editCashier(list, "李收银")
        shadowOf(unbound).clickMenuItem(R.id.action_text_btn) // 删除
        dialog().ok()
        assertTrue(waitUntil { unbound.isFinishing })
        assertEquals(0, cashiers().size)
        assertEquals(0, CApp.database.userDao().listUsersBySid(CApp.database.shopDao().listShops()[0].sid).size)
    }

    @Test
    fun anEmployeeIsAddedGetsItsWeChatQrAndIsDeleted() {
        val (list, add) = openAdd("员工", EmployeeListActivity::class.java, EmployeeAddActivity::class.java)
        add.tap("保存")
        dialogSaying("请填写员工名称").dismiss()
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
        dialogSaying("删除后").ok() // the edit screen's WeChat QR dialog may show up later than this one: this one's button
        assertTrue(waitUntil { record.isFinishing })
        assertEquals(0, server.rows("users") { it["role"].asInt == 2 }.size)
        list.pause().resume()
        assertTrue(waitUntil { "小王" !in list.get().texts() })
    }
}
