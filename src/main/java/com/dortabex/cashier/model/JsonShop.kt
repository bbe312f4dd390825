/*
 * Holds a shop's profile as a kotlinx-serializable object that moves between three places: the
 * server, an in-memory instance and a local ShopStore.SessionUser record. read copies the session
 * record into this object, and write copies it back. In the session, the four list fields are
 * stored as JSON strings, so they are parsed or stringified on each copy. save posts the whole
 * object to the "shop" request. On success it writes to the current session and posts the
 * OnUpdated bus event; on failure it reloads from that session. Helper keeps a mutable selection
 * of business types for a multi-choice picker.
 */
package com.dortabex.cashier.model

import android.content.Intent
import android.util.Log
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import app.common.base.data.shop.business.BusinessType
import app.common.base.util.ApiRequest
import app.common.base.util.BusManager
import app.common.base.util.JsonUtil
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.TechServiceFeeActivity
import com.dortabex.cashier.application.AppConstants
import com.dortabex.cashier.data.ShopStore
import com.dortabex.cashier.extension.colorRes
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

// 店铺信息
@Serializable
class JsonShop {
    companion object {
        /**
         * Event name that save posts on success; save passes the same literal string, so listeners
         * can subscribe with this constant.
         */
        const val OnUpdated = "OnUpdated"
    }

    var sid: Int = 0
    @SerialName("shop_name")
    var shopName: String = ""

    var icon: String = ""
    var qr: String = ""

    var role: Int = 4
    var tel: String = ""

    var province: String = ""
    var district: String = ""

    @SerialName("device_id")
    var deviceId = ""
    var coordinate = ""

    var city: String = ""
    var addr: String = ""


    /**
     * Uses DateSerializer for this field. The default is the moment of construction, so a fresh
     * instance counts as non-VIP, because its expiration is never later than a later Date().
     */
    @Serializable(with = com.dortabex.cashier.extension.DateSerializer::class)
    var expiration: Date = Date()


    var menu: List<Int> = mutableListOf()

    @SerialName("menu_index")
    var menuIndex: List<Int> = mutableListOf()

    var plugin: List<String> = mutableListOf()

    @SerialName("business_types")
    var businessTypes: List<Int> = mutableListOf()

    fun businessTypesInfo(): String {
        // Maps each id to a BusinessType and appends "title," for each entry. An id that fromId
        // cannot resolve gives a null item and adds the text "null,". For example, two types
        // titled A and B give "A,B,", which becomes "A,B".
        val str = businessTypes.map { BusinessType.fromId(it) }.run {
            var str = ""
            for (item in this) {
                str += "${item?.title},"
            }
            str
        }
        // Drops the trailing comma. An empty id list gives "" and returns it unchanged.
        return if (str.length > 1) {
            str.dropLast(1)
        } else {
            str
        }
    }

    @SerialName("open_sid")
    var openSid: String = ""

    @SerialName("cashier_version")
    var cashierVersion: String = AppConstants.Setting.CashierVersionSpeed.value

    // 判断是否为vip
    fun isVip(): Boolean {
        // The comparison is strict, so the shop is VIP only while expiration is still in the
        // future.
        return expiration.time > Date().time
    }

    // 处理失败
    fun handleFail(activity: FragmentActivity, info: String) {
        LogUtils.d(info)
        // 失败信息涉及技术服务时，引导前往购买
        if (info.contains("技术服务")) {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle("提示")
            alert.setMessage("此功能需购买【技术服务】支持，是否前往？")
            alert.setNegativeButton("以后再说", null)
            alert.setPositiveButton("前往") { _, _ ->
                activity.startActivity(
                    Intent(activity, TechServiceFeeActivity::class.java),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle()
                )
            }
            val dialog = alert.show()
            // -1 and -2 are the positive and negative button ids. They are styled after show()
            // because the dialog's buttons are looked up only once it is shown.
            dialog.getButton(-1).apply {
                setTextColor(colorRes(R.color.okColor))
            }
            dialog.getButton(-2).apply {
                setTextColor(colorRes(R.color.muted))
            }
        }
    }

    // 从本地记录读取
    fun read(session: ShopStore.SessionUser) {
        this.sid = session.sid
        this.shopName = session.shopName
        this.icon = session.icon
        this.qr = session.qr
        this.role = session.role
        this.tel = session.tel
        this.province = session.province
        this.district = session.district
        this.deviceId = session.deviceId
        this.coordinate = session.coordinate
        this.city = session.city
        this.addr = session.addr
        this.expiration = session.expiration
        this.cashierVersion = session.cashierVersion

        // Each list is parsed in its own try, so a malformed string resets only that one list to
        // empty and leaves the rest of the copy intact.
        try {
            this.menu = JsonUtil.parse(
                ListSerializer(Int.serializer()),
                session.menu
            ).toMutableList()
        } catch (e: Exception) {
            Log.i(JsonShop::class.java.simpleName, e.localizedMessage ?: "")
            this.menu = mutableListOf()
        }

        try {
            this.menuIndex = JsonUtil.parse(
                ListSerializer(Int.serializer()),
                session.menuIndex
            ).toMutableList()
        } catch (e: Exception) {
            Log.i(JsonShop::class.java.simpleName, e.localizedMessage ?: "")
            this.menuIndex = mutableListOf()
        }

        try {
            this.plugin = JsonUtil.parse(
                ListSerializer(String.serializer()),
                session.plugin
            ).toMutableList()
        } catch (e: Exception) {
            Log.i(JsonShop::class.java.simpleName, e.localizedMessage ?: "")
            this.plugin = mutableListOf()
        }

        try {
            this.businessTypes = JsonUtil.parse(
                ListSerializer(Int.serializer()),
                session.businessTypes
            ).toMutableList()
        } catch (e: Exception) {
            Log.i(JsonShop::class.java.simpleName, e.localizedMessage ?: "")
            this.businessTypes = mutableListOf()
        }

        this.openSid = session.openSid
    }

    // 提交保存；成功时写入本地记录，失败时从本地记录恢复
    fun save(completion: (Boolean, String) -> Unit) {
        // The request body is this whole object serialized with its own serializer, including the
        // SerialName keys.
        ApiRequest("shop").send(JsonUtil.stringify(serializer(), this)) { code: Int, info: String, _: Any ->
            if (code == 0) {
                // With no current session, a success updates nothing locally, but the OnUpdated
                // event is still posted.
                if (ShopStore.ShopHolder.current() != null) {
                    this.write(ShopStore.ShopHolder.current()!!)
                }
                BusManager.post("OnUpdated", null)
            } else {
                // On failure, this rollback discards any unsaved edits made to this object. If
                // there is no current session, the edits are kept.
                ShopStore.ShopHolder.current()?.let { this.read(it) }
            }
            LogUtils.d(code, ShopStore.ShopHolder.current())
            // completion runs after the session update and the bus post, so its callers see the
            // stored state as already changed.
            completion(code == 0, info)
        }
    }

    // 写入
    fun write(session: ShopStore.SessionUser) {
        session.sid = this.sid
        session.shopName = this.shopName
        session.icon = this.icon
        session.qr = this.qr
        session.role = this.role
        session.tel = this.tel
        session.province = this.province
        session.district = this.district
        session.deviceId = this.deviceId
        session.coordinate = this.coordinate
        session.city = this.city
        session.addr = this.addr
        session.expiration = this.expiration
        session.cashierVersion = this.cashierVersion

        // If stringifying fails, the stack trace is printed and the session's previous string for
        // that field stays in place.
        try {
            session.menu =
                JsonUtil.stringify(
                    ListSerializer(Int.serializer()),
                    this.menu
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            session.menuIndex =
                JsonUtil.stringify(
                    ListSerializer(Int.serializer()),
                    this.menuIndex
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            session.plugin =
                JsonUtil.stringify(
                    ListSerializer(String.serializer()),
                    this.plugin
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            session.businessTypes =
                JsonUtil.stringify(
                    ListSerializer(Int.serializer()),
                    this.businessTypes
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        session.openSid = this.openSid
    }

    /**
     * Selection is held as BusinessType values; ids are converted on the way in (set) and out
     * (toList).
     */
    class Helper(ids: List<Int>) {
        private val arr = BusinessType.values()
        private var list: MutableList<BusinessType>

        init {
            list = mutableListOf()
            set(ids)
        }

        fun set(ids: List<Int>) {
            list = ids.map {
                // Every id must resolve through fromId; an unknown id makes the !! throw, and this
                // also happens from the constructor.
                BusinessType.fromId(it)!!
            }.toMutableList()
        }

        /**
         * Here id is treated as a position in BusinessType.values(), the same order as menuAll and
         * getPickState. Removal compares the id of the type at that position. Adding does not
         * check for duplicates, so adding the same type twice leaves two entries and size counts
         * both.
         */
        fun change(id: Int, isChecked: Boolean) {
            if (isChecked) {
                list.add(BusinessType.values()[id])
            } else {
                list = list.filter {
                    (it).id != arr[id].id
                }.toMutableList()
            }
        }

        fun size(): Int {
            return list.size
        }

        fun toList(): List<Int> {
            return list.map { it.id }.toMutableList()
        }

        /**
         * Titles in values() order, suitable as item labels for a picker.
         */
        val menuAll: Array<String>
            get() = arr.map { m -> m.title }.toTypedArray()

        fun getPickState() : BooleanArray {
            // Gives one flag per BusinessType in values() order, true if that type is selected, so
            // it lines up index for index with menuAll.
            return BusinessType.values().map { list.contains(it) }.toBooleanArray()
        }
    }
}
