/*
 * Mirrors a repository Shop record as a flat, mutable object. read copies every field in from a
 * Shop, and write copies every field back out. Five list fields are stored on the Shop as encoded
 * strings, so they pass through CoderHelper with Gson type tokens. Each list is decoded or encoded
 * inside its own try block, so one failure leaves only that field untouched while the rest are
 * still copied. Helper keeps an editable selection of ShopBusinessType built from raw ids, and
 * getBusinessTypeText joins the labels of business_types.
 */
package com.dortabex.cashier.app.shop.model

import com.google.gson.reflect.TypeToken
import com.fenbenor.data.ShopRepository.Shop
import com.dortabex.cashier.utils.CoderHelper
import java.util.Date

class JsonShop {
    var sid = 0
    var shop_name = ""
    var icon=""
    var role=4
    var tel=""
    var province=""
    var district = ""
    var device_id=""
    var coordinate = ""
    var city =""
    var addr=""
    /**
     * Private, so only read and write move it; until read runs it holds the time this object was
     * created.
     */
    private var expiration = Date()
    var menu = mutableListOf<Int>()
    var menu_index = mutableListOf<Int>()
    var plugin  = mutableListOf<String>()
    var plugin_index = mutableListOf<String>()
    var business_types = mutableListOf<Int>()
    private var openSid=""
    /**
     * Kept as raw JSON text and copied as-is to and from albumJson; neither read nor write parses
     * it.
     */
    var album = "{}"
    private var bank_code = ""
    private var bank_no = ""
    private var true_name = ""
    // The names other callers read the fields under (no backing fields, so not serialized).
    var shopName get() = shop_name; set(value) { shop_name = value }
    var menuIndex get() = menu_index; set(value) { menu_index = value }
    var pluginIndex get() = plugin_index; set(value) { plugin_index = value }
    var businessTypes get() = business_types; set(value) { business_types = value }
    /**
     * Recomputed from business_types on every access, and Java callers see the getter under the
     * name businessTypeLabel.
     */
    val businessTypeText @JvmName("businessTypeLabel") get() = getBusinessTypeText()
    class JsonAlbumItem{
        private var desc=""
        var list= mutableListOf<String>()
        // Returns the same list instance as list, so changes through either name are shared.
        val images get() = list
    }
    class JsonAlbum{
        var bar = JsonAlbumItem()
        private var site = JsonAlbumItem()
        private var wx_qr = JsonAlbumItem()
    }
    fun read(shop: Shop) {
        apply {
            sid = shop.sid
            shop_name = shop.shopName
            icon = shop.icon
            role = shop.role
            tel = shop.tel
            province = shop.province
            district = shop.district
            device_id = shop.deviceId
            coordinate = shop.coordinate
            city = shop.city
            addr = shop.addr
            expiration = shop.expiration
            //decode the list fields from their encoded strings

            try {
                // The anonymous TypeToken subclass keeps the full MutableList<Int> type, element
                // type included, which erasure would strip from a plain class literal.
                val t = object : TypeToken<MutableList<Int>>() {}.type
                menu = CoderHelper.decode<MutableList<Int>>(shop.menu, t)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                val t = object : TypeToken<MutableList<Int>>() {}.type
                menu_index = CoderHelper.decode<MutableList<Int>>(shop.menuIndex, t)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                val t = object : TypeToken<MutableList<String>>() {}.type
                plugin = CoderHelper.decode<MutableList<String>>(shop.plugin, t)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                val t = object : TypeToken<MutableList<String>>() {}.type
                plugin_index = CoderHelper.decode<MutableList<String>>(shop.pluginIndex, t)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                val t = object : TypeToken<MutableList<Int>>() {}.type
                business_types = CoderHelper.decode<MutableList<Int>>(shop.businessTypes, t)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            // These private fields have no other accessors here, so read and write are the only
            // way they move.
            openSid = shop.openSid
            album=shop.albumJson
            bank_code=shop.bankCode
            bank_no=shop.bankNo
            true_name=shop.trueName
        }
    }

    fun write(shop: Shop) {
        apply {
            shop.sid = sid
            shop.shopName = shop_name
            shop.icon = icon
            shop.role = role
            shop.tel = tel
            shop.province = province
            shop.district = district
            shop.deviceId = device_id
            shop.coordinate = coordinate
            shop.city = city
            shop.addr = addr
            shop.expiration = expiration
            //encode the list fields into strings
            try {
                shop.menu = CoderHelper.encode(menu)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                shop.menuIndex = CoderHelper.encode(menu_index)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                shop.plugin = CoderHelper.encode(plugin)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                shop.pluginIndex = CoderHelper.encode(plugin_index)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                shop.businessTypes = CoderHelper.encode(business_types)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            shop.openSid = openSid
            shop.albumJson=album
            shop.bankCode=bank_code
            shop.bankNo=bank_no
            shop.trueName=true_name
        }
    }
    /**
     * The constructor runs typeIds' setter, and each raw id is looked up with !!, so an id that
     * findByRaw cannot match throws NullPointerException.
     */
    class Helper(ids:MutableList<Int>){
        private val arr=ShopBusinessType.values()
        /**选择框的显示内容**/
        val names get()= arr.map {it.label}.toTypedArray()
        /**当前选中项**/
        val checked get()= ShopBusinessType.values().map { it in list }.toBooleanArray()
        private var list:MutableList<ShopBusinessType> = mutableListOf()
        fun size():Int = list.size
        /**
         * The getter builds a new list each time, so changing the returned list does not change
         * the selection.
         */
        var typeIds get()= list.map {it.raw}.toMutableList()
            set(value) { list = value .map {ShopBusinessType.Companion.findByRaw(it)!!}.toMutableList() }
        init {
            typeIds=ids
        }

        /**
         * index counts in enum order, as in names. Selecting does not check for duplicates:
         * selecting A twice gives [A, A] and a size of 2. Deselecting drops every entry with A's
         * raw, giving [].
         */
        fun setSelected(index:Int,selected:Boolean){
            if(selected)
                list.add(ShopBusinessType.values()[index])
            else{
                list = list.filter {it.raw!=arr[index].raw}.toMutableList()
            }
        }
    }
    /**
     * Each label is prefixed with a comma and the first comma is then cut. For example, labels X
     * and Y build ",X,Y" and return "X,Y". An empty list returns "". An id with no match adds the
     * text "null".
     */
    fun getBusinessTypeText():String{
        var txt=""
        val types=business_types.map { ShopBusinessType.Companion.findByRaw(it) }
        for(t in types)
            txt+=",${t?.label}"
        if(txt.length>1)
            txt=txt.substring(1)
        return txt
    }
}
