/*
 * Caches the active shop's alliance visitor and member counts as display strings, refreshing them
 * from the analysis endpoint at most once every ten minutes per shop. status() sets placeholder
 * text, fetches, then fills both strings with either counts or a failure text and calls
 * completion.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.model

import com.fenbenor.data.ShopRepository as ShopData
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONObject
import java.util.Date

object ShopAllianceHelper {
    private var syncAt: Long = 0
    private var syncAtSid: Int = 0

    var currentVisitors: String = ""
    var currentMembers: String = ""

    fun status(completion: () -> Unit) {
        // Returns early, without calling completion, when the same shop was fetched successfully
        // less than 600,000 ms (10 minutes) ago, so callers must read the cached strings directly.
        if (syncAtSid == ShopData.activeShop!!.sid && (Date().time - syncAt) < 1000 * 60 * 10) {
            return
        }
        currentVisitors = "获取中"
        currentMembers = "获取中"
        // The shop id is recorded before the request, but syncAt is only updated on success, so a
        // failed fetch is retried on the next call.
        syncAtSid = ShopData.activeShop!!.sid
        ApiClient.get("analysis/status/shop_alliance", mapOf(
            "sid" to ShopData.activeShop!!.sid.toString()
        )) { code, error, data: Any ->
            if (code == 0 && data is JSONObject) {
                syncAt = Date().time
                currentVisitors = data.optInt("visitors", 0).toString() + "人"
                currentMembers = data.optInt("members", 0).toString() + "位"
                completion()
            } else {
                currentVisitors = "获取失败"
                currentMembers = "获取失败"
                completion()
            }
        }
    }
}
