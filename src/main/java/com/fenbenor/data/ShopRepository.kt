/*
 * Holds the cashier's in-memory session state (shop list, active shop, the bill being built,
 * selected member, member card, commodity) and mirrors the shop table from the server into the
 * local database. syncShops takes a snapshot of the local rows for this device into unsyncedShops
 * and asks the server for shops changed since a local updateAt. applyShops then deletes, inserts
 * or overwrites each returned row. Any snapshot row the server did not return is removed
 * afterwards. loadActiveShop picks the active shop from shops using the sid saved by setActiveSid,
 * and Shop.syncFromServer refreshes one shop's menus, plugins and bank fields separately.
 */
package com.fenbenor.data

import app.buy.bill.Bill
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.app.shop.model.Reservation
import com.dortabex.cashier.app.shop.model.ShopAlbum
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.Date
import java.util.Locale

object ShopRepository {
    /**
     * Returns the object itself, so callers can write ShopRepository.instance.
     */
    val instance get() = this

    var shops = listOf<Shop>()
    /**
     * Local rows not yet matched during a sync. saveShop removes each sid it matches, and whatever
     * is left when applyShops finishes is deleted from the database.
     */
    private var unsyncedShops = listOf<Shop>()
    var activeShop: Shop? = null
    var cachedAlbum: Bill? = null
    /**
     * The commodity being edited (setCurrentCommodity).
     */
    var plugins: CommoditySync.Commodity? = null
    var ads: MemberCardSync.MemberCard? = null
    private var selected: Bill? = null
    /**
     * Falls back to "Printer001" both when the key is absent and when the stored value is null.
     * The setter writes asynchronously with apply().
     */
    var printerName: String
        get() = CApp.preferences.getString("printer", "Printer001") ?: "Printer001"
        set(value) {
            CApp.preferences.edit().putString("printer", value).apply()
        }
    /**
     * With no active shop, the expiration equals now, compareTo returns 0 and the shop counts as
     * inactive. Only an expiration strictly after the current moment gives true.
     */
    val isActive: Boolean
        get() {
            val now = Date()
            val expiration = activeShop?.expiration ?: now
            return expiration.compareTo(now) > 0
        }

    // The same state under the names the screens read: album, order, bill and the current...()
    // functions all give the bill being built at the cashier.
    var album: Bill?
        get() = cachedAlbum
        set(value) { cachedAlbum = value }
    val order get() = cachedAlbum
    val bill get() = cachedAlbum
    val currentBill get() = cachedAlbum
    val shop get() = activeShop
    @JvmName("albumNow") fun getAlbum() = cachedAlbum
    @JvmName("albumSet") fun setAlbum(bill: Bill?) { cachedAlbum = bill }
    @JvmName("currentBillNow") fun getCurrentBill() = cachedAlbum
    fun setCurrentBill(bill: Bill?) { cachedAlbum = bill }
    fun currentBill() = cachedAlbum
    fun currentCheckout() = cachedAlbum
    fun currentOrder() = cachedAlbum
    fun currentAccount() = cachedAlbum
    /**
     * Reads the member from the current bill, so it is null whenever no bill is set.
     */
    fun currentUser() = cachedAlbum?.member
    @JvmName("activeShopNow") fun getActiveShop() = activeShop
    fun current() = activeShop
    fun currentShop() = activeShop
    @JvmName("isActiveNow") fun isActive() = isActive
    @JvmName("shopsSet") fun setShops(list: List<Shop>) { shops = list }
    fun currentCate() = ShopMenu.currentMenu
    fun getActiveMemberCard() = ads
    fun currentPocket() = ads
    fun setCurrentPocket(card: MemberCardSync.MemberCard?) { ads = card }
    fun setMemberCard(card: MemberCardSync.MemberCard?) { ads = card }
    fun setCurrentCommodity(commodity: CommoditySync.Commodity?) { plugins = commodity }
    fun selectedMember() = selected
    fun selectMember(bill: Bill?) { selected = bill }

    /**
     * ShopRepository under the name the cashier screens use.
     */
    object UserManager {
        val instance get() = this
        var activeShop: Shop?
            get() = ShopRepository.activeShop
            set(value) { ShopRepository.activeShop = value }
        val isActive get() = ShopRepository.isActive
        /**
         * These members read ShopRepository's cachedAlbum, ads and plugins directly, so both
         * objects share one state.
         */
        val bill get() = cachedAlbum
        val currentBill get() = cachedAlbum
        @JvmName("activeShopNow") fun getActiveShop() = ShopRepository.activeShop
        @JvmName("isActiveNow") fun isActive() = ShopRepository.isActive
        fun current() = ShopRepository.activeShop
        fun currentShop() = ShopRepository.activeShop
        fun currentBill() = cachedAlbum
        fun currentCheckout() = cachedAlbum
        fun currentOrder() = cachedAlbum
        fun currentAccount() = cachedAlbum
        fun currentUser() = ShopRepository.currentUser()
        fun currentCate() = ShopRepository.currentCate()
        fun getActiveMemberCard() = ads
        fun currentPocket() = ads
        fun setCurrentPocket(card: MemberCardSync.MemberCard?) { ads = card }
        fun setCurrentCommodity(commodity: CommoditySync.Commodity?) { plugins = commodity }
        fun selectedMember() = ShopRepository.selectedMember()
        fun selectMember(bill: Bill?) = ShopRepository.selectMember(bill)
    }

    interface ShopDao {
        /**
         * Defaults to the stored device id lowercased with the default locale. listShops uses the
         * same default.
         */
        fun findShop(deviceId: String = AccountPrefs.instance.deviceId.lowercase(Locale.getDefault())): Shop?

        fun insertShop(shop: Shop)

        fun listShops(deviceId: String = AccountPrefs.instance.deviceId.lowercase(Locale.getDefault())): List<Shop>

        fun updateShop(shop: Shop)

        fun deleteShop(shop: Shop)

        fun get(sid: Int): Shop?
    }

    /**
     * Ignores a sid of 0 or below, which is what optInt gives when the key is missing. It does
     * nothing if no row has that id.
     */
    private fun deleteShop(sid: Int) {
        if (sid > 0) {
            val shop = CApp.database.shopDao().get(sid)
            if (shop != null)
                CApp.database.shopDao().deleteShop(shop)
        }
    }

    /**
     * Leaves activeShop unchanged when shops is empty. Otherwise it starts at the first shop and
     * switches to the one whose sid matches the saved value. With nothing saved the key reads 0,
     * so unless some shop has sid 0 the first shop is kept.
     */
    fun loadActiveShop() {
        if (shops.isEmpty()) return
        val sid = CApp.preferences.getInt("activeSid", 0)
        activeShop = shops[0]

        // The loop does not stop at a match, so with duplicate sids the last one wins.
        shops.forEach {
            if (it.sid == sid) {
                activeShop = it
            }
        }
    }

    fun setActiveSid(sid: Int) {
        // commit() writes synchronously, and its boolean success is what gets logged.
        LogUtils.d(CApp.preferences.edit().putInt("activeSid", sid).commit())
    }

    fun syncShops(completion: (code: Int, msg: String, count: Int) -> Unit) {
        // The updateAt of the row findShop returns becomes the "at" timestamp. With no row,
        // Date(1000), one second after the epoch, is sent instead.
        val shop = CApp.database.shopDao().findShop()
        // This snapshot must be taken before the request, because applyShops deletes whatever
        // remains of it.
        unsyncedShops = CApp.database.shopDao().listShops()

        LogUtils.d("-============> syncList: ", unsyncedShops.size)

        var time = Date(1000)
        if (shop?.updateAt != null) time = shop.updateAt
        var source = ""
        unsyncedShops.forEach {
            source += "${it.sid},"
        }
        // completion gets the array length as count. A successful reply that is not an array still
        // runs applyShops on an empty array, which deletes every snapshot row, and reports 0. A
        // non-zero code leaves the database untouched.
        ApiClient.instance.get("sync/shops", mapOf("at" to toTimestamp(time))) { code, msg, data ->
            if (code == 0) {
                if (data is JSONArray) {
                    applyShops(data)
                    completion(code, msg, data.length())
                } else {
                    applyShops(JSONArray())
                    completion(code, msg, 0)
                }
            } else {
                completion(code, msg, 0)
            }
        }
    }

    private fun applyShops(data: JSONArray) {
        try {
            val count = data.length()
            var i = 0
            while (i < count) {
                val json = data.getJSONObject(i)
                // 判断记录是否为删除
                if (json.optString("delete_at", "null") != "null") {
                    deleteShop(json.optInt("sid"))
                } else {
                    // 记录没有被删除，就插入或覆盖
                    saveShop(json)
                }
                i++
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 删除服务器未返回的本地记录
        unsyncedShops.forEach {
            CApp.database.shopDao().deleteShop(it)
        }
    }
    /**
     * Reuses the local Shop with the same sid, so fields the sync does not carry (bankCode,
     * bankNo, trueName) keep their values. Example: snapshot sids [3, 5] and a row for 5 leave
     * unsyncedShops as [3], so only shop 3 is deleted at the end.
     */
    private fun saveShop(json: JSONObject) {
        var isNew = true
        var shop = Shop()
        val list = ArrayList<Shop>()

        unsyncedShops.forEach {
            if (it.sid == json.getInt("sid")) {
                shop = it
                isNew = false
            } else
                list.add(it)
        }
        unsyncedShops = list

        // The getString keys are required and throw JSONException when absent. The optString keys
        // fall back to empty text, role falls back to 1, and both dates fall back to now when
        // toIsoDate yields null.
        shop.sid = json.getInt("sid")
        shop.shopName = json.getString("shop_name")
        shop.tel = json.getString("tel")
        shop.province = json.getString("province")
        shop.city = json.getString("city")
        shop.district = json.getString("district")
        shop.coordinate = json.getString("coordinate")
        shop.addr = json.getString("addr")
        shop.deviceId = json.getString("device_id")
        shop.icon = json.optString("icon")
        shop.expiration = toIsoDate(json.optString("expiration")) ?: Date()
        shop.role = json.optInt("role", 1)
        shop.updateAt = toIsoDate(json.optString("update_at")) ?: Date()
        shop.menu = json.optString("menu")
        shop.menuIndex = json.optString("menu_index")
        shop.plugin = json.optString("plugin")
        shop.pluginIndex = json.optString("plugin_index")
        shop.businessTypes = json.optString("business_types")
        shop.openSid = json.optString("open_sid", "")
        shop.albumJson = json.optString("album")
        LogUtils.d(isNew, shop.sid, shop.deviceId, shop.coordinate, shop.expiration.dateFmt())
        try {
            // If the insert throws, the same object is written with updateShop instead.
            CApp.database.shopDao().insertShop(shop)
        } catch (e: java.lang.Exception) {
            CApp.database.shopDao().updateShop(shop)
        }
    }

    /**
     * A Shop built in saveShop starts from these defaults before the server values are copied in.
     * The default role of 4 is replaced there by the row's role, or by 1.
     */
    class Shop: Serializable {
        var sid: Int = 0
        var shopName: String = ""
        var icon: String = ""
        var role: Int = 4
        var tel: String = ""
        var province: String = ""
        var district: String = ""
        var deviceId: String = ""
        var coordinate: String = ""
        var city: String = ""
        var addr: String = ""
        var expiration: Date = Date()
        var updateAt: Date = Date()
        var businessTypes: String = "[1]"
        var menu: String = "[0,1,2,3]"
        var menuIndex: String = "[]"
        var plugin: String = "[]"
        var pluginIndex: String = "[]"
        var openSid: String = ""
        var albumJson: String = "{}"
        var bankCode: String = ""
        var bankNo: String = ""
        var trueName: String = ""

        fun toAlbum(): ShopAlbum = ShopAlbum(albumJson)

        /**
         * Behaves exactly like syncFromServer.
         */
        fun onRefreshFinished(completion: (code: Int, msg: String, count: Int) -> Unit) = syncFromServer(completion)

        /**
         * Fields change only when the reply is a non-empty JSONObject, while completion runs in
         * every case with a count of 0. The shop is saved with updateShop before
         * ShopMenu.applyShop and the reservation parsing receive it.
         */
        fun syncFromServer(completion: (code: Int, msg: String, count: Int) -> Unit) {
            ApiClient.instance.get("sync/shop",mapOf("sid" to sid.toString())){
                code, msg, data ->

                if (data is JSONObject && data.length() > 0) {
                    menu = data.optString("menu", "[0,1,2,3]")
                    menuIndex = data.optString("menu_index", "[]")
                    plugin = data.optString("plugin", "[]")
                    pluginIndex = data.optString("plugin_index", "[]")
                    expiration = data.optString("expiration").toIsoDate() ?: Date()
                    businessTypes = data.optString("business_types", "[1]")
                    albumJson = data.optString("album")
                    bankCode = data.optString("bank_code")
                    bankNo = data.optString("bank_no")
                    trueName = data.optString("true_name")
                    CApp.database.shopDao().updateShop(this)
                    ShopMenu.applyShop(this)
                    Reservation.parse(data.optJSONArray("reservations"))
                    Reservation.parseAds(data.optJSONArray("ads"))
                }
                completion(code, msg, 0)
            }
        }
    }
}
