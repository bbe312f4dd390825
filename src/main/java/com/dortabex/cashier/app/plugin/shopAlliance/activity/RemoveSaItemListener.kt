package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.view.View
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.utils.ListBuilder

class RemoveSaItemListener internal constructor(
    private val item: ShopAlliance.SAItem,
    private val activity: PluginShopAllianceActivity
) : ListBuilder.OnItemIconClickListener {
    override fun onClick(v: View) {
        // Drops every gift equal to item in memory only; nothing is saved here. The create form is
        // redrawn so the row disappears.
        PluginShopAllianceActivity.setGifts(
            activity,
            PluginShopAllianceActivity.getGifts(activity).filter { it != item }.toList()
        )
        PluginShopAllianceActivity.callShowCreateForm(activity)
    }
}
