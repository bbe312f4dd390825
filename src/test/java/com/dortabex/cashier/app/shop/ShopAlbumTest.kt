package com.dortabex.cashier.app.shop

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.ShopAlbumActivity
import com.dortabex.cashier.app.shop.activity.ShopEditActivity
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.openTab
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toHeadImg
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.io.File
import java.net.URL

/** Job 13: the shop's door photo, promo photos and WeChat QR go up through the Qiniu SDK to the stand-in and come back as the album. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h2400dp") // a tall phone: every picker of the album shows
class ShopAlbumTest {
    /** The pickers that show a photo (with its delete icon). */
    private fun photosShown(album: Activity): Int {
        val rows = album.findViewById<ViewGroup>(R.id.recycler)
        return (0 until rows.childCount).count { rows.getChildAt(it).findViewById<View>(R.id.cell_sip_delete_icon)?.visibility == View.VISIBLE }
    }

    /** The user taps the picker titled title and picks the file in the system's gallery; the upload finishes. */
    private fun pick(album: Activity, title: String, file: File) {
        val before = photosShown(album)
        album.tap(title)
        pickPhoto(file)
        assertTrue("photo for $title not shown", waitUntil { photosShown(album) == before + 1 })
    }

    @Test
    fun photosAreUploadedShownAndSavedAsTheAlbum() {
        val server = startServer("{}")
        try {
            val home = openNewShop()
            home.openTab(com.dortabex.cashier.R.id.shop_nav_shop)
            home.tap("我的小店") // the shop header of the 门店 tab (boss)
            val edit = next(ShopEditActivity::class.java)
            edit.tap("画册")
            val album = next(ShopAlbumActivity::class.java)
            pick(album, "点击上传门头实景横照", photo(0xC04040))
            for (c in listOf(0x40C040, 0x4040C0, 0xC0C040, 0x40C0C0)) pick(album, "点击上传服务宣传画横照", photo(c))
            pick(album, "点击上传客服微信二维码", photo(0x202020))

            // every picker shows its photo, loaded back from the stand-in's storage
            val files = server.table("files")
            assertEquals(6, files.size())
            for (key in files.keySet()) assertTrue(URL(key.toHeadImg()).readBytes().isNotEmpty())
            assertEquals(6, photosShown(album))

            album.onBackPressed()
            val back = shadowOf(album).resultIntent
            shadowOf(edit).receiveResult(album.intent, shadowOf(album).resultCode, back)
            val sid = ShopRepository.activeShop!!.sid
            assertTrue(waitUntil { server.table("shops").getAsJsonObject("$sid").get("album").asString.contains("wx_qr") })
            val saved = JsonParser.parseString(server.table("shops").getAsJsonObject("$sid").get("album").asString).asJsonObject
            assertEquals(1, saved.getAsJsonObject("bar").getAsJsonArray("list").size())
            assertEquals(4, saved.getAsJsonObject("site").getAsJsonArray("list").size())
            assertEquals(1, saved.getAsJsonObject("wx_qr").getAsJsonArray("list").size())
            assertEquals(files.keySet(), (saved.getAsJsonObject("bar").getAsJsonArray("list") + saved.getAsJsonObject("site").getAsJsonArray("list") +
                saved.getAsJsonObject("wx_qr").getAsJsonArray("list")).map { it.asString }.toSet())
            // the door photo becomes the shop's icon, and the album row offers to manage it
            assertEquals(saved.getAsJsonObject("bar").getAsJsonArray("list")[0].asString, server.table("shops").getAsJsonObject("$sid").get("icon").asString)
            assertTrue(waitUntil { ShopRepository.activeShop!!.toAlbum().hasAllTipImages() }) // what the row reads for 点击管理
        } finally {
            server.stop()
        }
    }
}
