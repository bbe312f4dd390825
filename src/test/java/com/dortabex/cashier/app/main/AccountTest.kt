package com.dortabex.cashier.app.main

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui.ids.ViewIds
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.AccountActivity
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.main.activity.PhoneVerifyActivity
import com.dortabex.cashier.app.main.activity.RegFastActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.launch
import com.dortabex.cashier.testing.message
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.nextController
import com.dortabex.cashier.testing.ok
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.ApiClient
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import java.util.Date

/** Sign in, switch shop and log out, through AccountActivity and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AccountTest : ServerTest() {
    private val phone = "13900001111"
    /** The code the server "sent" by SMS (it prints it to its log and keeps it until used). */
    private fun smsCode(pn: String) = server.table("codes").getAsJsonObject(pn)!!["code"].asString

    private fun typeCode(verify: PhoneVerifyActivity, code: String) =
        verify.findViewById<EditText>(ViewIds.phone_verify_edit).setText(code)

    private fun account(shop: ShopActivity): AccountActivity {
        shadowOf(shop).clickMenuItem(R.id.action_account)
        return next(AccountActivity::class.java)
    }

    private fun row(account: Activity, id: Int, text: String? = null): View {
        val recycler = account.findViewById<RecyclerView>(ViewIds.recycler)
        var found: View? = null
        assertTrue(waitUntil {
            recycler.measure(0, 0); recycler.layout(0, 0, 720, 4000)
            found = (0 until recycler.childCount).map { recycler.getChildAt(it) }.firstNotNullOfOrNull { r ->
                r.findViewById<View>(id)?.takeIf { text == null || (it as? TextView)?.text == text }?.let { if (text == null) it else r }
            }
            found != null
        })
        return found!!
    }

    /** A new shop, its phone bound from AccountActivity as a user does; ends back on AccountActivity. */
    private fun shopWithBoundPhone(): AccountActivity {
        val account = account(openNewShop("甲店"))
        row(account, R.id.cell_account_header_btn).performClick()
        dialog().answer(phone)
        val verify = next(PhoneVerifyActivity::class.java)
        typeCode(verify, smsCode(phone))
        assertTrue(waitUntil { verify.isFinishing })
        return account
    }

    @Test
    fun logOutSignsTheDeviceOutAndTheAppRestartsAtSignIn() {
        val account = shopWithBoundPhone()
        row(account, R.id.row_btn_btn).performClick()
        dialog().ok()
        next(BootActivity::class.java)
        next(LoginActivity::class.java, 20_000)
        assertEquals(0, CApp.database.shopDao().listShops().size)
    }

    @Test
    fun logOutWithNoBoundPhoneAsksToBindOne() {
        val account = account(openNewShop("甲店"))
        row(account, R.id.row_btn_btn).performClick()
        assertEquals("必须先绑定手机号才能安全退出，是否绑定？", dialog().message())
    }

    @Test
    fun signInWithTheSmsCodeOpensTheAccountsShops() {
        val account = shopWithBoundPhone()
        row(account, R.id.row_btn_btn).performClick()
        dialog().ok()
        next(BootActivity::class.java)

        val login = next(LoginActivity::class.java, 20_000)
        login.findViewById<EditText>(ViewIds.add_shop_name_edit).setText(phone)
        login.findViewById<View>(ViewIds.add_shop_reg_btn).performClick()
        val verify = next(PhoneVerifyActivity::class.java)
        val right = smsCode(phone)
        typeCode(verify, if (right == "0000") "1111" else "0000")
        val refused = dialogSaying("验证码错误！") // the app's alert, not the progress HUD shown around the request
        assertEquals(0, CApp.database.shopDao().listShops().size)

        refused.dismiss()
        typeCode(verify, smsCode(phone))
        next(ShopActivity::class.java)
        assertEquals(listOf("甲店"), CApp.database.shopDao().listShops().map { it.shopName })
    }

    /** 账号 → 添加: a second shop (乙店) is registered beside the first (甲店) and is the active one; its screen's controller. */
    private fun secondShop(first: ShopActivity): ActivityController<ShopActivity> {
        shadowOf(account(first)).clickMenuItem(R.id.action_text_btn)
        val reg = next(RegFastActivity::class.java)
        reg.findViewById<EditText>(R.id.row_text_edit).setText("乙店")
        reg.findViewById<View>(R.id.row_btn_btn).performClick()
        return nextController(ShopActivity::class.java)
    }

    /** A request as the app sends it: its code (0 done) and the server's info. */
    private fun call(send: ((Int, String, Any) -> Unit) -> Unit): Pair<Int, String> {
        var result: Pair<Int, String>? = null
        send { code, info, _ -> result = code to info }
        assertTrue(waitUntil { result != null })
        return result!!
    }

    @Test
    fun anExpiredOwnShopIsDeletedByALongPressAndSyncListsItNoMore() {
        val first = openNewShop("甲店")
        val sidA = ShopRepository.activeShop!!.sid
        secondShop(first)
        val sidB = ShopRepository.activeShop!!.sid
        server.table("shops").getAsJsonObject("$sidA").addProperty("expiration", "2020-01-01T00:00:00.000Z") // its cloud storage ran out
        // another account's expired shop
        server.put("shops", "4001", JsonObject().apply {
            addProperty("sid", 4001); addProperty("shop_name", "别人的店"); addProperty("expiration", "2020-01-01T00:00:00.000Z")
        })
        server.put("users", "4002", JsonObject().apply {
            addProperty("uid", 4002); addProperty("sid", 4001); addProperty("role", 1); addProperty("open_aid", "other-account")
        })

        launch() // the app starts again and syncs the shops: 甲店 has expired
        assertTrue(waitUntil(20_000) { CApp.database.shopDao().get(sidA)!!.expiration < Date() })
        val account = account(next(ShopActivity::class.java, 20_000))
        row(account, R.id.card_shop_shop_name_text, "甲店").performLongClick()
        dialogSaying("确定删除么？").ok()
        assertTrue(waitUntil { CApp.database.shopDao().listShops().none { it.sid == sidA } })
        assertFalse(server.table("shops").getAsJsonObject("$sidA")["delete_at"].isJsonNull)

        var synced: Int? = null
        ShopRepository.syncShops { code, _, _ -> synced = code }
        assertTrue(waitUntil { synced != null })
        assertEquals(listOf(sidB), CApp.database.shopDao().listShops().map { it.sid })

        // what the app never offers is refused: another account's shop, a shop not yet expired, one already deleted
        assertEquals(4 to "没有权限", call { ApiClient.delete("shop", mapOf("sid" to "4001"), it) })
        assertTrue(server.table("shops").getAsJsonObject("4001")["delete_at"].isJsonNull)
        assertEquals(4 to "门店未到期，不能删除", call { ApiClient.delete("shop", mapOf("sid" to "$sidB"), it) })
        assertEquals(4 to "没有权限", call { ApiClient.delete("shop", mapOf("sid" to "$sidA"), it) })
    }

    @Test
    fun aSecondShopIsRegisteredAndSwitchingSyncsItsData() {
        val first = openNewShop("甲店")
        val sidA = ShopRepository.activeShop!!.sid
        // a member that another device added to the first shop, not yet on this one
        server.put("users", "777", JsonObject().apply {
            addProperty("uid", 777); addProperty("sid", sidA); addProperty("role", 3); addProperty("sex", 1)
            addProperty("privilege_data", 0); addProperty("real_name", "王芳"); addProperty("arrears", 0)
        })

        val second = secondShop(first)
        assertEquals(setOf("甲店", "乙店"), CApp.database.shopDao().listShops().map { it.shopName }.toSet())
        assertEquals("乙店", ShopRepository.activeShop!!.shopName)

        val account = account(second.get())
        second.pause().stop() // under the account screen
        val refresh = second.get().findViewById<SmartRefreshLayout>(ViewIds.f_ticketing_refresh)
        synchronized(server) { // the stand-in answers the old 首页's refresh only once the swap has closed that screen
            row(account, R.id.card_shop_shop_name_text, "甲店").performClick()
            second.restart().resume() // shown again as the account screen closes: its 首页 refreshes
            assertTrue(waitUntil { refresh.state == RefreshState.Refreshing && second.get().isFinishing })
            second.pause().stop().destroy()
        }
        next(ShopActivity::class.java).expect("甲店", prefix = true) // the new 首页; the old one's late answer does nothing
        assertEquals(sidA, ShopRepository.activeShop!!.sid)
        val sync = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(SyncService::class.java.name, sync.component!!.className)
        Robolectric.buildService(SyncService::class.java, sync).create().startCommand(0, 1)
        assertTrue(waitUntil { CApp.database.userDao()[777]?.realName == "王芳" })
    }
}
