package com.dortabex.cashier.app.shop

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import com.dortabex.cashier.app.manage.activity.ExportMemberActivity
import com.dortabex.cashier.app.shop.activity.BackupExportActivity
import com.dortabex.cashier.app.shop.activity.LocalBackupActivity
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.ServerTest
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.texts
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 20: the backup screen counts the cached records and syncs them by hand; a boss exports the members. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp") // a tall phone: every row of the backup screen shows
class BackupTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Two members of the new shop on the server, the first holding a stored-value card it was recharged once. */
    private fun membersOnTheServer() {
        val sid = ShopRepository.activeShop!!.sid
        for ((uid, name) in listOf(9001 to "张三", 9002 to "李四")) {
            server.put("users", "$uid", JsonObject().apply {
                addProperty("uid", uid); addProperty("sid", sid); addProperty("role", 3); addProperty("sex", 1)
                addProperty("privilege_data", 0); addProperty("real_name", name); addProperty("phone_number", "1390000$uid")
                addProperty("arrears", 0); addProperty("integral", 0)
            })
        }
        server.put("member_pockets", "9101", JsonObject().apply {
            addProperty("mpid", 9101); addProperty("sid", sid); addProperty("bid", 9201); addProperty("uid", 9001)
            addProperty("sell_type_id", 3); addProperty("card_name", "储值卡"); addProperty("money_balance", 120.5)
            addProperty("discount", 1); addProperty("integral", 0); addProperty("expire_at", "2099-01-01T00:00:00.000Z")
            addProperty("dc_pay_range", "{\"1018\":[8.0,1],\"1019\":[9.0,1]}")
        })
        server.put("bills", "b9201", JsonObject().apply {
            addProperty("uuid", "b9201"); addProperty("bid", 9201); addProperty("sid", sid); addProperty("buyer_uid", 9001)
            addProperty("creator_uid", 0); addProperty("member_card_id", 0); addProperty("sell_type_id", 4); addProperty("pay_fees", 100)
            addProperty("arrears", 0); addProperty("mark", ""); addProperty("create_at", "2026-01-01T00:00:00.000Z")
        })
    }

    /** The backup screen, started by its own intent (nothing in the app opens it). */
    private fun backupScreen(): BackupExportActivity =
        Robolectric.buildActivity(BackupExportActivity::class.java, Intent(app, BackupExportActivity::class.java)).setup().get()

    @Test
    fun aManualSyncRecountsTheRecordsAndABossExportsTheMembersToTheContactsAndTheirBalancesToWeChat() {
        openNewShop()
        membersOnTheServer()
        val contacts = Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val screen = backupScreen()
        screen.tap("会员结余")
        val cache = next(LocalBackupActivity::class.java)
        cache.expect("共计0条")
        cache.tap("手动同步")
        // the sync runs in the app's SyncService, as Android runs a started service
        val intent = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == SyncService::class.java.name }
        Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
        cache.expect("共计7条", ms = 20_000) // two members, a card, its two items, its balance and its recharge

        screen.tap("到手机通讯录")
        val export = next(ExportMemberActivity::class.java)
        export.expect("本店共有会员 2 位", prefix = true)
        export.tap("导出")
        assertTrue(waitUntil { contacts.phones.size == 2 })
        assertEquals(setOf("张三", "李四"), contacts.names.toSet())
        assertEquals(setOf("13900009001", "13900009002"), contacts.phones.toSet())

        screen.tap("到微信")
        val wechat = generateSequence { shadowOf(app).nextStartedActivity }.last { it.component?.packageName == "com.tencent.mm" }
        val text = wechat.getStringExtra("_wxtextobject_text")!!
        assertTrue(text, text.startsWith("【我的小店】会员结余"))
        assertTrue(text, text.contains("张三 13900009001：储值卡 余额120.50"))
        assertFalse(text, text.contains("李四")) // a member holding nothing
    }

    @Test
    fun anEmployeeSeesNoExports() {
        openNewShop()
        ShopRepository.activeShop!!.role = 2 // the shop as one of its employees sees it
        val screen = backupScreen()
        screen.expect("会员结余")
        assertFalse(screen.texts().contains("到手机通讯录"))
        assertFalse(screen.texts().contains("到微信"))
    }

    /** The phone's contacts, as the contacts app keeps them: the names and mobile numbers written in. */
    class Contacts : ContentProvider() {
        val names = mutableListOf<String>()
        val phones = mutableListOf<String>()
        private var rows = 0L

        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            when (values?.getAsString(ContactsContract.Data.MIMETYPE)) {
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ->
                    names += values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> phones += values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)
            }
            return ContentUris.withAppendedId(uri, ++rows)
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { phones.forEach { addRow(arrayOf(it)) } }

        override fun getType(uri: Uri): String? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    }
}
