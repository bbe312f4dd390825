/*
 * Builds a copy of the gift list without any entry equal to item and passes it to callSaveGifts.
 * Only inside the callback given to that call does it replace the in-memory gifts and re-apply the
 * current alliance through updateAlliance.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.view.View
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.utils.ListBuilder

class RemoveItemAndReloadListener internal constructor(
    private val item: ShopAlliance.SAItem,
    private val activity: PluginShopAllianceActivity
) : ListBuilder.OnItemIconClickListener {
    override fun onClick(v: View) {
        val gifts = PluginShopAllianceActivity.getGifts(activity).filter { it != item }.toList()
        PluginShopAllianceActivity.callSaveGifts(
            activity,
            gifts
        ) {
            PluginShopAllianceActivity.setGifts(activity, gifts)
            PluginShopAllianceActivity.updateAlliance(
                activity,
                PluginShopAllianceActivity.getAlliance(activity)!!
            )
        }
    }
}
