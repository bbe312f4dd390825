package com.dortabex.cashier.app.main

import JfCrypter.JfCrypter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.design.widget.BottomNavigationView
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.app.main.activity.LoginActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.launch
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.fenbenor.data.ShopRepository
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/** Job 4: a cashier the boss added copies the ￥code￥ of the invite's page and opens the app on their own phone. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class InviteTest {
    // The boss's shop on the server, with the cashier the boss added (not bound to any phone yet).
    private val seed = """{
      "accounts": {"boss-account": {"phone_number": "13900000001"}},
      "shops": {"2001": {"sid": 2001, "shop_name": "老王超市", "tel": "", "province": "北京市", "city": "北京市", "district": "朝阳区",
        "coordinate": "", "addr": "", "icon": "", "device_id": "boss-phone", "expiration": "2099-01-01T00:00:00.000Z",
        "business_types": "[1]", "menu": "[]", "menu_index": "[]", "plugin": "[]", "plugin_index": "[]", "album": "[]", "open_sid": "",
        "update_at": "2026-01-01T00:00:00.000Z", "delete_at": null}},
      "users": {
        "2002": {"uid": 2002, "sid": 2001, "role": 1, "real_name": "店长", "phone_number": "13900000001", "open_aid": "boss-account",
          "device_id": "boss-phone", "privilege_data": 0, "sex": 0, "arrears": 0, "integral": 0, "update_at": "2026-01-01T00:00:00.000Z", "delete_at": null},
        "2003": {"uid": 2003, "sid": 2001, "role": 4, "real_name": "小李", "phone_number": "13700000002", "open_aid": "",
          "device_id": "", "privilege_data": 0, "sex": 0, "arrears": 0, "integral": 0, "update_at": "2026-01-01T00:00:00.000Z", "delete_at": null}}
    }"""

    /** The code the boss's app puts in the invite for uid (InviteUtils.buildInviteMessage), made on the given day. */
    private fun inviteCode(uid: Int, day: Date = Date()) =
        JfCrypter.encrypt(JfCrypter.md5("com.dortabex.cashier"), SimpleDateFormat("yyyyMMddMMdd").format(day), uid.toString())

    /** The link of the boss's SMS for an invite key (InviteUtils.buildInviteMessage), opened in a browser: the 口令 its page shows. */
    private fun pageCode(key: String): String {
        val link = "https://app.example/url/cashier_bind?key=$key"
        val page = URL(link.replace("https://app.example", System.getProperty("cashier.server")!!)).readText() // its host: the stand-in
        return Regex("￥[^￥<]*￥").find(page)!!.value
    }

    private fun copy(text: String) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("", text))
    }

    @Test
    fun anInvitedCashierAcceptsAndTheAppOpensTheShopAsCashier() {
        val server = startServer(seed)
        try {
            assertEquals("￥a+b/c=￥", pageCode("a+b/c=")) // the key as the app writes it, unencoded
            copy(pageCode(inviteCode(2003)))
            launch()
            dialogSaying("收到一条邀请为前台收银员的密令。是否接受？", 15_000).tap("接受")
            next(BootActivity::class.java) // the app restarts
            val shop = next(ShopActivity::class.java, 20_000)
            assertEquals("老王超市", ShopRepository.activeShop!!.shopName)
            assertEquals(4, ShopRepository.activeShop!!.role)
            // a cashier has no 营销 tab
            assertEquals(3, shop.findViewById<BottomNavigationView>(R.id.shop_nav).menu.size())
        } finally {
            server.stop()
        }
    }

    @Test
    fun anExpiredCodeIsRefusedAndTheAppGoesOnToSignIn() {
        val server = startServer(seed)
        copy("￥${inviteCode(2003, Date(System.currentTimeMillis() - 5 * 86_400_000L))}￥")
        launch()
        dialogSaying("收到一条邀请为前台收银员的密令。是否接受？", 15_000).tap("接受")
        dialogSaying("邀请码无效", 15_000).tap("关闭")
        next(LoginActivity::class.java, 15_000)
        assertEquals("", server.table("users").getAsJsonObject("2003").get("device_id").asString) // still waiting for its cashier
        server.stop()
    }
}
