package util

import android.Manifest
import android.app.Activity
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.Context
import android.provider.ContactsContract
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.PermissionHelper
import com.fenbenor.data.ShopRepository

/**
 * Exports the shop's members (name and phone) into the phone's contacts. load reads the members of
 * the current shop, prepare keeps those with an 11-digit phone that the contacts don't hold yet, and
 * export writes them. The counts feed the info row of the export screen.
 */
class MemberExporter {
    /** Members of the shop, as loaded. */
    var total = 0
        private set
    /** Members that will be (or were) written to the contacts. */
    var pending = 0
        private set
    var exported = 0
        private set
    private var members: List<Pair<String, String>> = emptyList()
    private var context: Context? = null

    fun checkPermission(activity: Activity, granted: () -> Unit) {
        PermissionHelper.setPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            .requestPermission(activity, "导出会员需要读写通讯录的权限，请在设置中开启", granted)
    }

    fun load(context: Context) {
        this.context = context
        val sid = ShopRepository.activeShop?.sid ?: 0
        members = CApp.database.userDao().findUsers(sid, "")
            .map { (it.realName.ifBlank { it.phoneNumber }) to it.phoneNumber }
        total = members.size
    }

    /** Keeps the members whose phone is a mobile number not in the contacts yet. */
    fun prepare() {
        val known = mutableSetOf<String>()
        context?.contentResolver?.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)?.use { c ->
            while (c.moveToNext()) c.getString(0)?.let { known.add(it.filter(Char::isDigit).takeLast(11)) }
        }
        members = members.filter { it.second.length == 11 && it.second.all(Char::isDigit) && it.second !in known }
        pending = members.size
    }

    /** Writes each prepared member as a contact with its name and mobile number. */
    fun export(resolver: ContentResolver) {
        for ((name, phone) in members) {
            val ops = arrayListOf(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()
            )
            runCatching { resolver.applyBatch(ContactsContract.AUTHORITY, ops) }.onSuccess { exported++ }
        }
    }
}
