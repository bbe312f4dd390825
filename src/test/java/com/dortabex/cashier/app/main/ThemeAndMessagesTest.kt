package com.dortabex.cashier.app.main

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.MsgBoxActivity
import com.dortabex.cashier.app.main.activity.MsgsActivity
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.utils.ThemeManager
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** Jobs 9 (themes), 10 (in-app messages) and 99 (push messages). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ThemeAndMessagesTest {
    private fun primaryColor(a: android.app.Activity): Int {
        val attrs = a.theme.obtainStyledAttributes(intArrayOf(R.attr.colorPrimary))
        return attrs.getColor(0, 0).also { attrs.recycle() }
    }

    @Test
    fun theThemeIconReopensTheHomeInTheOtherColoursWithAReadableTitle() {
        val server = startServer()
        try {
            val blue = openNewShop()
            assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.blue), primaryColor(blue))
            val title = blue.expect("首页")
            assertNotEquals(Color.WHITE, title.currentTextColor) // the action bar is white

            shadowOf(blue).clickMenuItem(R.id.action_theme)
            val pink = next(ShopActivity::class.java)
            assertEquals(R.style.GirlTheme, ThemeManager.themeStyle)
            assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.pink), primaryColor(pink))
            assertEquals(0, CApp.preferences.getInt("theme", 1)) // kept for the next start
        } finally {
            server.stop()
        }
    }

    // Two message groups with one message each, published on the server.
    private val messages = """{
      "msg_types": {"1": {"key": "notice", "icon": "", "name": "系统通知"}, "2": {"key": "activity", "icon": "", "name": "活动消息"}},
      "messages": {
        "1": {"title": "春节放假通知", "category": "notice", "content": "春节期间客服暂停服务", "url": "https://service.example/notice/1",
          "create_at": "2026-01-01T00:00:00.000Z", "expire_at": "2099-01-01T00:00:00.000Z"},
        "2": {"title": "会员日活动", "category": "activity", "content": "周三会员日", "url": "https://service.example/activity/2",
          "create_at": "2026-01-02T00:00:00.000Z", "expire_at": "2099-01-01T00:00:00.000Z"}}
    }"""

    @Test
    fun readingAMessageReportsItReadAndOpensItsPage() {
        val server = startServer(messages)
        try {
            val shop = openNewShop()
            assertTrue(waitUntil(20_000) { CApp.database.syncRecordDao().countUnread(Date()) == 2 }) // pulled at start

            shadowOf(shop).clickMenuItem(R.id.action_msg)
            val box = next(MsgBoxActivity::class.java)
            box.tap("系统通知")
            val list = next(MsgsActivity::class.java)
            list.tap("春节放假通知")
            val page = next(BrowserActivity::class.java)
            assertEquals("https://service.example/notice/1", page.intent.getStringExtra("url"))

            assertTrue(waitUntil { CApp.database.syncRecordDao().countUnread(Date()) == 1 }) // the badge drops to the other group
            assertTrue(server.table("reports").entrySet().any { it.value.asJsonObject["tag"].asString == "AppMsgReport" && it.value.asJsonObject["payload"].asString == "1" })
        } finally {
            server.stop()
        }
    }

    @Test
    fun tappingAPushOpensItsPageAndReportsItRead() {
        val server = startServer(messages)
        try {
            openNewShop()
            val push = MiPushMessage().apply {
                messageId = "mi-1"
                isNotified = true
                content = """{"msg_id": "2", "url": "https://service.example/activity/2"}"""
            }
            RuntimeEnvironment.getApplication().sendBroadcast(Intent(PushMessageReceiver.ACTION_RECEIVE)
                .setPackage(RuntimeEnvironment.getApplication().packageName).putExtra(PushMessageReceiver.KEY_MESSAGE, push))
            val page = next(BrowserActivity::class.java)
            assertEquals("https://service.example/activity/2", page.intent.getStringExtra("url"))
            assertTrue(waitUntil { server.table("reports").entrySet().any { it.value.asJsonObject["tag"].asString == "AppMsgReport" && it.value.asJsonObject["payload"].asString == "2" } })
        } finally {
            server.stop()
        }
    }
}
