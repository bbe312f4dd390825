/*
 * Fetches one alliance by the sa_id of an Around entry and decodes the JSON response into a
 * ShopAlliance. It stores the result as the activity's pending alliance, then shows the draft
 * form. Calling invoke only starts the request; the result arrives in the get callback.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance
import com.dortabex.cashier.utils.ApiClient2
import com.dortabex.cashier.utils.CoderHelper
import org.json.JSONObject

internal class LoadAroundTask(
    private val around: ShopAlliance.Around,
    private val activity: PluginShopAllianceActivity
) : () -> Unit {
    override fun invoke() {
        val client = ApiClient2("plugin/shop_alliance")
        client.addQueryParam("sa_id", around.saId)
        client.get { resultState, errMsg, originRequest ->
            if (resultState == 0 && originRequest is JSONObject) {
                try {
                    PluginShopAllianceActivity.setPendingAlliance(
                        activity,
                        CoderHelper.decode<ShopAlliance>(
                            originRequest.toString(),
                            ShopAlliance::class.java
                        )
                    )
                    PluginShopAllianceActivity.callShowDraftForm(activity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                ToastUtils.showShort(errMsg)
            }
        }
    }
}
