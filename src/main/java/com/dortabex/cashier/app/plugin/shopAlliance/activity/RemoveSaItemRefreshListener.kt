package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.view.View
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.utils.ListBuilder

class RemoveSaItemRefreshListener internal constructor(
    private val item: ShopAlliance.SAItem,
    private val activity: PluginShopAllianceActivity
) : ListBuilder.OnItemIconClickListener {
    override fun onClick(v: View) {
        // Like RemoveSaItemListener, this removes every equal gift in memory and saves nothing, then
        // redraws the join form.
        PluginShopAllianceActivity.setGifts(
            activity,
            PluginShopAllianceActivity.getGifts(activity).filter { it != item }.toList()
        )
        PluginShopAllianceActivity.callShowDraftForm(activity)
    }
}
