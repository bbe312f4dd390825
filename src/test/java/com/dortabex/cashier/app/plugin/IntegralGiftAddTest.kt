package com.dortabex.cashier.app.plugin

import com.dortabex.cashier.app.plugin.integral.activity.AddIntegralGiftActivity
import com.dortabex.cashier.app.plugin.integral.activity.PluginIntegralGiftsActivity
import com.dortabex.cashier.app.shop.photo
import com.dortabex.cashier.app.shop.pickPhoto
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.type
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.pullDown
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.extension.toHeadImg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.net.URL

/** Job 84: a gift is added with its picture (uploaded through the Qiniu SDK to the stand-in; without one it is refused) and listed. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h1600dp")
class IntegralGiftAddTest {
    @Test
    fun aGiftNeedsItsPictureAndIsAddedWithItAndListed() {
        val server = startServer()
        try {
            val shop = newShop(server)
            enable("integral")
            shop.marketing(TAB_CASHIER).tap("积分商城")
            val gifts = next(PluginIntegralGiftsActivity::class.java)
            gifts.tap("添加礼品")
            val add = next(AddIntegralGiftActivity::class.java)
            add.type("礼品名", "毛巾")
            add.type("兑换所需积分", "100")
            add.tap("保存")
            dialogSaying("礼品头图必须上传").dismiss() // no picture yet: refused
            assertEquals(0, server.table("integral_gifts").size())
            assertFalse(add.isFinishing)
            add.tap("上传头图")
            pickPhoto(photo(0xE0A030))
            assertTrue("picture not uploaded", waitUntil { server.table("files").size() == 1 })
            add.tap("保存")
            assertTrue(waitUntil { add.isFinishing })

            val stored = server.table("integral_gifts").entrySet().single().value.asJsonObject
            assertEquals("毛巾", stored.get("title").asString)
            assertEquals(100, stored.get("integral").asInt)
            val key = server.table("files").keySet().single()
            assertEquals(key, stored.get("img").asString)
            assertTrue(URL(key.toHeadImg()).readBytes().isNotEmpty()) // the picture the list shows
            val back = reopen(gifts) // the user is back on the gift list
            pullDown(back.findViewById(com.dortabex.cashier.R.id.integral_gifts_refresh))
            back.window.decorView.expect("毛巾")
        } finally {
            server.stop()
        }
    }
}
