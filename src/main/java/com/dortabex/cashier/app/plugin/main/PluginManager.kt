/*
 * Holds the active shop's plugin state in one singleton: a fixed list of three categories, the
 * codes of enabled plugins and one flat display order of plugin codes. The UI lists are built from
 * these. applyShop must run first, because it fills the enabled and ordered lists from the shop's
 * JSON strings. enablePlugin, disablePlugin and saveOrder each copy the active shop into a
 * JsonShop and PUT it to "shop". Only when the reply code is 0 do they replace the in-memory list,
 * write the shop back and update the local database. Descriptions load once, asynchronously, when
 * the object initializes.
 */
package com.dortabex.cashier.app.plugin.main

import android.os.Handler
import android.os.Looper
import app.plugin.customerserviceagent.CustomerServiceAgentPlugin
import app.plugin.dcrecharge.DcRechargePlugin
import app.plugin.distribution.stats.DistributionPlugin
import app.plugin.integral.IntegralPlugin
import app.plugin.redpackgroup.RedPackGroupPlugin
import app.plugin.wxmassmessager.data.WxMassMessagerPlugin
import app.shop.menu.state.MenuItemList
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.forEach as forEachJson
import com.dortabex.cashier.app.plugin.shopAlliance.model.PluginShopAlliance
import com.dortabex.cashier.app.shop.model.JsonShop
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.utils.ApiClient2
import com.dortabex.cashier.utils.CoderHelper
import com.dortabex.cashier.utils.DialogUtils
import org.json.JSONArray
import org.json.JSONObject

object PluginManager {
    val instance get() = this
    /**
     * Selects the entry of categories that currentPlugins, refreshMarketing and saveOrder work on.
     * It must be 0, 1 or 2, or those accessors throw IndexOutOfBoundsException.
     */
    var categoryIndex = 0
    /**
     * The var's own JVM setter is already named setCategoryIndex(int), so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("selectCategory") fun setCategoryIndex(index: Int) { categoryIndex = index }

    private val categories: List<PluginCategory> = listOf(
        PluginCategory(
            "拓客", listOf(
                PluginShopAlliance(),
                DistributionPlugin(),
                RedPackGroupPlugin(),
            )
        ),
        PluginCategory(
            "消息", listOf(
                CustomerServiceAgentPlugin(),
                WxMassMessagerPlugin(),
            )
        ),
        PluginCategory(
            "收银插件", listOf(
                DcRechargePlugin(),
                IntegralPlugin(),
            )
        )
    )

    val categoryNames: List<String>
        get() = categories.map { it.name }

    /**
     * Lets disablePlugin take an activity class name instead of a plugin key.
     */
    private val keysByName: MutableMap<String, ShopConfig.ShopPluginType> = mutableMapOf()
    private var enabledKeys: MutableList<String> = mutableListOf()
    /**
     * One list covering all categories, so each category's plugins keep their own relative
     * positions inside it.
     */
    private var orderedKeys: MutableList<String> = mutableListOf()
    private val descriptions: MutableMap<String, String> = mutableMapOf()

    init {
        // If one activity class appears under two plugins, the later plugin's key wins.
        categories.forEach { category -> category.list.forEach { pp ->
            keysByName[pp.getActivityClass().name] = pp.key
        }}
        loadDescriptions()
    }

    private fun loadDescriptions() {
        // Descriptions are filled only on code 0 with a JSONObject reply, and the request is not
        // retried. Until the reply arrives, describe returns an empty string.
        ApiClient2("plugin/description").get { code, _, data ->
            if (code == 0 && data is JSONObject) {
                for (key in data.keys()) {
                    descriptions[key] = data.optString(key)
                }
            }
        }
    }

    fun applyShop(shop: ShopData.Shop) {
        loadEnabledKeys(shop.plugin)
        loadOrder(shop.pluginIndex)
    }

    val currentPlugins: List<PluginItem>
        get() {
            // Returns plugins of the selected category that appear in orderedKeys, in that order.
            // For example, orderedKeys [a, x, b] with category plugins [b, a] gives [a, b]. isOpen
            // is set on the shared plugin instances held in categories.
            val orderedAll = categories[categoryIndex].list
            val result = mutableListOf<PluginItem>()
            for (key in orderedKeys) {
                val p = orderedAll.firstOrNull { it.key.code == key }
                if (p != null) {
                    p.isOpen = enabledKeys.contains(key)
                    result.add(p)
                }
            }
            return result.toList()
        }

    fun isEnabled(ext: String): Boolean {
        return enabledKeys.contains(ext)
    }

    private fun loadEnabledKeys(s: String) {
        try {
            // The list is cleared before parsing, so a string that is not a JSON array leaves no
            // plugin enabled. Non-string elements are skipped.
            enabledKeys.clear()
            JSONArray(s).forEachJson {
                if (it is String) enabledKeys.add(it)
            }
        } catch (e: Exception) {
            LogUtils.d(s)
            e.printStackTrace()
        }
    }

    private fun loadOrder(s: String) {
        orderedKeys.clear()
        try {
            JSONArray(s).forEachJson {
                if (it is String) orderedKeys.add(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Without a stored order, fall back to the declared plugin order
        if (orderedKeys.size == 0) {
            categories.forEach { category ->
                category.list.forEach { plugin ->
                    orderedKeys.add(plugin.key.code)
                }
            }
        }
        // Enabled codes missing from the stored order are appended so they still get a position.
        // For example, order [a] with enabled [b] becomes [a, b].
        for (k in enabledKeys) {
            if (!orderedKeys.contains(k)) {
                orderedKeys.add(k)
            }
        }
    }

    fun disablePlugin(cls: String, completion: (Int, String) -> Unit) {
        // An unknown class name ends with completion code 1 and no request.
        val k = keysByName[cls]
        if (k == null) {
            DialogUtils.showGlobalToast("不支持此类调用")
            completion(1, "不支持此类调用")
            return
        }
        if (!enabledKeys.contains(k.code)) {
            DialogUtils.showGlobalToast("此功能没有开启")
            completion(1, "")
            return
        }
        // A copy is built so enabledKeys changes only after the server accepts the update.
        val updatedKeys = enabledKeys.filter { it != k.code }.toMutableList()
        val shop = JsonShop().also { it.read(ShopData.activeShop!!) }
        shop.plugin = updatedKeys.toMutableList()

        ApiClient2("shop").put(CoderHelper.encode(shop)) { code, msg, _ ->
            if (code == 0) {
                enabledKeys = updatedKeys.toMutableList()
                shop.write(ShopData.activeShop!!)
                CApp.database.shopDao().updateShop(ShopData.activeShop!!)
            }
            // The server path posts completion to the main looper. The early returns above call
            // completion directly on the caller's thread.
            Handler(Looper.getMainLooper()).post { completion(code, msg) }
        }
    }

    fun enablePlugin(ext: String, completion: (Int, String) -> Unit) {
        if (enabledKeys.contains(ext)) {
            DialogUtils.showGlobalToast("此功能已开启")
            completion(1, "")
            return
        }
        // The copy keeps enabledKeys untouched if the PUT fails.
        val updatedKeys = enabledKeys.map { it }.toMutableList()
        updatedKeys.add(ext)
        val shop = JsonShop().also { it.read(ShopData.activeShop!!) }
        shop.plugin = updatedKeys.toMutableList()

        ApiClient2("shop").put(CoderHelper.encode(shop)) { code, msg, _ ->
            if (code == 0) {
                enabledKeys = updatedKeys.toMutableList()
                shop.write(ShopData.activeShop!!)
                CApp.database.shopDao().updateShop(ShopData.activeShop!!)
            }
            Handler(Looper.getMainLooper()).post { completion(code, msg) }
        }
    }

    fun refreshMarketing() {
        MenuItemList.title = "营销功能"
        MenuItemList.subtitle = "快速定制营销功能在营销栏目的显示情况及显示顺序。"
        MenuItemList.buckets.clear()
        MenuItemList.items.clear()

        val all = categories.flatMap { it.list }
        val orderedAll = categories[categoryIndex].list
        // Codes of the selected category that already have a stored position.
        val common = orderedKeys.toSet().intersect(orderedAll.map { it.key.code }.toSet())

        // Plugins of the current category that have a stored position go to the bucket, in stored order
        for (key in orderedKeys) {
            if (common.contains(key)) {
                val p = orderedAll.firstOrNull { it.key.code == key }
                if (p != null) {
                    val item = MenuItemList.Item(
                        p.icon,
                        p.title,
                        p,
                        enabledKeys.contains(p.key.code),
                        MenuItemList.ItemType.Bucket
                    )
                    MenuItemList.buckets.add(item)
                }
            }
        }

        // Plugins not placed in buckets go to items in declared order. For example, declared [a,
        // b, c] with buckets [b] gives items [a, c].
        for (p in orderedAll) {
            val item = MenuItemList.Item(
                p.icon,
                p.title,
                p,
                enabledKeys.contains(p.key.code)
            )
            if (!MenuItemList.buckets.any { it.obj == p }) {
                MenuItemList.items.add(item)
            }
        }
    }

    fun saveOrder(completion: (Int, String) -> Unit) {
        // The selected category's codes are removed and the current bucket order is appended at
        // the end. For example, ordered [a, x, b], category {a, b} and buckets [b] give [x, b].
        // This relies on refreshMarketing having filled buckets for the same categoryIndex.
        val updatedKeys = orderedKeys.toMutableList()
        for (plugin in categories[categoryIndex].list) {
            updatedKeys.remove(plugin.key.code)
        }
        MenuItemList.buckets.forEach {
            updatedKeys.add((it.obj as PluginItem).key.code)
        }

        val shop = JsonShop().also { it.read(ShopData.activeShop!!) }
        shop.plugin_index = updatedKeys
        LogUtils.d(shop.plugin_index)
        ApiClient2("shop").put(CoderHelper.encode(shop)) { code, msg, _ ->
            if (code == 0) {
                orderedKeys = updatedKeys
                shop.write(ShopData.activeShop!!)
                CApp.database.shopDao().updateShop(ShopData.activeShop!!)
            }
            // Unlike enablePlugin and disablePlugin, completion is called directly inside the
            // ApiClient2 callback.
            completion(code, msg)
        }

    }

    data class PluginCategory(val name: String, val list: List<PluginItem>)

    fun describe(key: ShopConfig.ShopPluginType): String {
        /**
         * Falls back to an empty string when the key has no loaded description.
         */
        return descriptions[key.code] ?: ""
    }

    /**
     * Returns the same text as describe.
     */
    fun unavailableMessage(key: ShopConfig.ShopPluginType) = describe(key)

    /**
     * All three functions return describe(key).
     */
    object PluginTitles {
        fun titleOf(key: ShopConfig.ShopPluginType) = describe(key)
        fun getTitle(key: ShopConfig.ShopPluginType) = describe(key)
        fun descriptionFor(key: ShopConfig.ShopPluginType) = describe(key)
    }
}
