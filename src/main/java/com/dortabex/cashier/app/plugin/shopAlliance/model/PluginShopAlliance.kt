/*
 * Registers the shop alliance feature as a plugin entry with a fixed key, icon, title and target
 * activity, plus an isOpen flag that decides which rows loadLinks builds. When open, the rows
 * carry the visitor and member counts held by ShopAllianceHelper. When closed, the header may be
 * followed by one note row from PluginManager titles.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.model

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.plugin.shopAlliance.activity.PluginShopAllianceActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig

class PluginShopAlliance : PluginItem {
    override val key = ShopConfig.ShopPluginType.ShopPluginTypeShopAlliance
    override val icon: Int = R.mipmap.alliance
    override val title = "霸王卡"
    override var isOpen = false
    override fun getActivityClass(): Class<out BaseActivity> = PluginShopAllianceActivity::class.java
    /**
     * Returns the rows at once, built from the counts currently held. Only when open does it also
     * call completion later, with a new list built after ShopAllianceHelper.status finishes. When closed,
     * completion is never called.
     */
    override fun loadLinks(completion: (links: List<Link<*>>) -> Unit): List<Link<*>> {
        var result = ArrayList<Link<*>>()
        result.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
        // 如果启用，加载链接
        if (isOpen) {
            ShopAllianceHelper.status {
                // Reassigns the captured result to a new list, so the rows passed to completion
                // start from the header alone instead of adding to rows already built.
                result = ArrayList<Link<*>>()
                result.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
                result.add(Link<Any>("", "浏览人数", ShopAllianceHelper.currentVisitors))
                result.add(Link<Any>("", "拓得新会员", ShopAllianceHelper.currentMembers))
                completion(result)
            }
            result.add(Link<Any>("", "浏览人数", ShopAllianceHelper.currentVisitors))
            result.add(Link<Any>("", "拓得新会员", ShopAllianceHelper.currentMembers))
        } else {
            // The note row is added only when a title is registered for this key; otherwise the
            // closed state shows just the header.
            if (PluginManager.PluginTitles.getTitle(key) != "") {
                result.add(Link<Any>("", PluginManager.PluginTitles.getTitle(key), ""))
            }
        }
        return result
    }


}
