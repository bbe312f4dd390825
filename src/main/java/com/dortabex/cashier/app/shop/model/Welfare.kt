/*
 * Keeps a shared, in-memory list of welfare offers and the one being viewed, and fills them from
 * the server. getItems replaces list with items for the active shop's sid. getStatus loads the
 * condition results for a key into current, so the caller must set current before calling it.
 * application sends the user's uid and the key, and reports whether the server returned code 0.
 * Each call answers only through its completion callback.
 */
package com.dortabex.cashier.app.shop.model

import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.forEach
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 福利模型
 */
object Welfare {

    data class WelfareCondition(val name: String, val status: Boolean)

    /**
     * 福利模型
     */
    data class WelfareItem(
        val key: String,
        val poster: String,
        val title: String,
        val desc: String,
        val infoLink: String,
        val link: String,
        var isJoin: Boolean,
        val conditions: MutableList<WelfareCondition>,
    ) {
        /**
         * Mirrors isJoin. The JvmName setter avoids a clash with the setJoin setter that isJoin
         * already has on the JVM.
         */
        var join: Boolean
            @JvmName("joinFlag") get() = isJoin
            @JvmName("markJoin") set(value) { isJoin = value }
    }

    /**
     * Filled only by getItems. Items start with empty conditions; getStatus fills them for
     * current.
     */
    val list = mutableListOf<WelfareItem>()
    var current: WelfareItem? = null

    fun fetchItems(completion: (() -> Unit)) = getItems(completion)
    fun checkStatus(key: String, completion: (Int, String) -> Unit) = getStatus(key, completion)
    fun applyWelfare(key: String, completion: ((Boolean) -> Unit)) = application(key, completion)

    fun getItems(completion: (() -> Unit)) {
        val shop = ShopRepository.instance.activeShop
        // With no active shop, sid is sent as the text "null".
        ApiClient.instance.get("welfare/list", mapOf("sid" to shop?.sid.toString())) { code, _, json ->
            list.clear()
            if (json is JSONArray) {
                json.forEach {
                    if (it is JSONObject) {
                        val key = it.optString("key")
                        val poster = it.optString("poster")
                        val title = it.optString("title")
                        val desc = it.optString("desc")
                        val infoLink = it.optString("info_link")
                        val link = it.optString("link")
                        val isJoin = it.optBoolean("join")
                        val conditions = mutableListOf<WelfareCondition>()
                        list.add(WelfareItem(key, poster, title, desc, infoLink, link, isJoin, conditions))
                    }
                }
            }
            // Runs after every response, whatever the code is.
            completion()
        }
    }


    /**
     * 检查当前用户是否达到福利要求
     */
    fun getStatus(key: String, completion: (Int, String) -> Unit) {
        // Throws if no shop is active.
        val shop = ShopRepository.instance.activeShop!!
        val user = CApp.database.userDao().findUser(shop.sid, shop.role)

        LogUtils.d(user)
        // If no matching user is found, uid 0 is sent.
        ApiClient.instance.get("welfare/status", mapOf("uid" to (user?.uid ?: 0).toString(), "key" to key)) { code, info, json ->
            if (json is JSONArray) {
                // Old conditions are replaced only when the reply is an array. If current is null,
                // the parsed results are dropped.
                current?.conditions?.clear()
                json.forEach {
                    if (it is JSONObject) {
                        val name = it.optString("name")
                        val status = it.optBoolean("status")
                        current?.conditions?.add(WelfareCondition(name, status))
                    }
                }
            }
            completion(code, info)
        }
    }

    /**
     * 申请福利资格
     */
    fun application(key: String, completion: ((Boolean) -> Unit)) {
        val shop = ShopRepository.instance.activeShop!!
        val user = CApp.database.userDao().findUser(shop.sid, shop.role)
        val json = JSONObject()
        // If no user is found, uid is null, and JSONObject.put leaves the key out.
        json.put("uid", user?.uid)
        json.put("key", key)
        ApiClient.instance.put("welfare", json) { code, _, _ ->

            completion(code == 0)

        }
    }
}
