package com.dortabex.cashier.app.plugin

import android.widget.EditText
import app.ui.ids.ViewIds
import cashier.server.PluginSeeds
import com.dortabex.cashier.app.plugin.wxMassMessager.activity.PluginWxMassMessagerActivity
import com.dortabex.cashier.app.plugin.wxMassMessager.activity.WxMassMessageSendActivity
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.toastOf
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 83: a text goes to the members who subscribed; it needs two of them, and five characters. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class WxMassMessageTest {
    private fun syncMembers() {
        var done = false
        UserSync.syncUsers(ShopRepository.activeShop!!.sid) { _, _, _ -> done = true }
        assertTrue(waitUntil { done })
    }

    @Test
    fun aMessageIsSentToTheSubscribedMembers() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("wx_mass_msg")
            seedMember(server, "张三", mapOf("unionid" to "o-zhang"))
            seedMember(server, "李四")
            syncMembers()

            shop.marketing(TAB_MESSAGES).tap("群发微信消息")
            val screen = next(PluginWxMassMessagerActivity::class.java)
            screen.window.decorView.expect("你本月还能群发4次消息")
            assertEquals("至少要2位会员订阅微信消息，才能群发！", toastOf { screen.findViewById<android.view.View>(ViewIds.ext_wx_mass_msg_btn).performClick() })
            assertEquals(null, shadowOf(screen).nextStartedActivity)

            seedMember(server, "王五", mapOf("unionid" to "o-wang"))
            syncMembers()
            screen.findViewById<android.view.View>(ViewIds.ext_wx_mass_msg_btn).performClick()
            val send = next(WxMassMessageSendActivity::class.java)
            send.window.decorView.expect("你将发送消息给 2 位会员：")
            val content = send.findViewById<EditText>(ViewIds.wx_mass_msg_send_content)
            content.setText("周末8折") // too short
            send.findViewById<android.view.View>(ViewIds.wx_mass_msg_send_btn).performClick()
            waitUntil(1000) { false }
            assertEquals(0, server.table("wx_mass_msgs").size())

            content.setText("周末全场8折")
            send.findViewById<android.view.View>(ViewIds.wx_mass_msg_send_btn).performClick()
            assertTrue(waitUntil { send.isFinishing })
            val sent = server.table("wx_mass_msgs").entrySet().single().value.asJsonObject
            assertEquals("周末全场8折", sent.get("content").asString)
            assertEquals(2, sent.get("total_count").asInt)

            val again = reopen(screen)
            again.window.decorView.expect("周末全场8折")
            again.window.decorView.expect("你本月还能群发3次消息")
        } finally {
            server.stop()
        }
    }

    @Test
    fun fourMessagesUseUpTheMonth() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("wx_mass_msg")
            repeat(2) { seedMember(server, "会员$it", mapOf("unionid" to "o-$it")) }
            syncMembers()
            repeat(4) {
                val id = PluginSeeds.nextId(server)
                server.put("wx_mass_msgs", "$id", com.google.gson.JsonObject().apply {
                    addProperty("msg_id", "$id"); addProperty("sid", ShopRepository.activeShop!!.sid); addProperty("msg_type", "text")
                    addProperty("content", "本月第${it + 1}条消息"); addProperty("total_count", 2); addProperty("send_count", 2)
                })
            }
            shop.marketing(TAB_MESSAGES).tap("群发微信消息")
            val screen = next(PluginWxMassMessagerActivity::class.java)
            screen.window.decorView.expect("你本月的群发次数已用完")
            assertEquals("你本月的群发次数已用完", toastOf { screen.findViewById<android.view.View>(ViewIds.ext_wx_mass_msg_btn).performClick() })
            assertEquals(4, server.table("wx_mass_msgs").size())
        } finally {
            server.stop()
        }
    }
}
