/*
 * Handles the icon click on a shop row. After confirmation it sends a DELETE with the shop's sa_id
 * and sid while a progress HUD shows. On success it removes the shop from the activity's in-memory
 * alliance and redraws the preparation-progress view; on failure it toasts the server's error
 * message.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.utils.ApiClient2
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ListBuilder

class ConfirmDeleteShopListener internal constructor(
    private val shop: ShopAlliance.ShopAllianceShop,
    private val activity: PluginShopAllianceActivity
) : ListBuilder.OnItemIconClickListener {
    override fun onClick(v: View) {
        DialogUtils.showConfirmDialog(activity, "警告", "确定将【${shop.shopName}】踢出本活动吗？") { _, _ ->
            val hud = KProgressHUD(activity)
            hud.show()
            val client = ApiClient2("plugin/shop_alliance/shop")
            client.addQueryParam("sa_id", shop.saId)
            client.addQueryParam("sid", shop.sid.toString())
            client.delete { resultState, errMsg, originRequest ->
                hud.dismiss()
                // The local list changes only after the server reports resultState 0. Either !!
                // throws if the alliance or its shop list is null at that point; remove matches
                // the shop by equals.
                if (resultState == 0) {
                    PluginShopAllianceActivity.getAlliance(activity)!!
                        .shops!!.remove(shop)
                    DialogUtils.showSuccessHud(activity)
                    PluginShopAllianceActivity.callShowPreparationProgress(activity)
                } else {
                    ToastUtils.showShort(errMsg)
                }
            }
        }
    }

}
