/*
 * Builds a gift list without any entry equal to item and passes it to callSaveGifts. The in-memory
 * list is replaced and the running-activity view redrawn only inside the callback supplied there.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.view.View
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.utils.ListBuilder

class RemoveItemAndSaveListener internal constructor(
    private val item: ShopAlliance.SAItem,
    private val activity: PluginShopAllianceActivity
) : ListBuilder.OnItemIconClickListener {
    override fun onClick(v: View) {
        // filter compares by equals, so every duplicate of item is dropped as well.
        val gifts = PluginShopAllianceActivity.getGifts(activity).filter { it != item }.toList()
        PluginShopAllianceActivity.callSaveGifts(
            activity,
            gifts
        ) {
            PluginShopAllianceActivity.setGifts(activity, gifts)
            PluginShopAllianceActivity.callShowRunningActivity(activity)
        }
    }
}
