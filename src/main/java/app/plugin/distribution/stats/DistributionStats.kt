/*
 * Caches distribution statistics and commission percentages for the active shop in one shared
 * object, refreshes them from the server at most every ten minutes per shop, and checks and saves
 * new percentages. DistributionPlugin reads currentMonthMembers and totalMembers right after
 * calling fetchStats, so it first sees the cached values or the "获取中" placeholders, and gets the
 * final strings through its completion.
 */
package app.plugin.distribution.stats

import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import java.util.Date
import org.json.JSONObject

object DistributionStats {
    /**
     * Compared with the active shop's sid on each call, and a mismatch forces a refresh whatever
     * the cache's age.
     */
    private var cachedShopId: Int = 0
    var currentMonthMembers: String = ""
    var totalMembers: String = ""

    /**
     * Updated only on a successful object response, so a failed or malformed fetch is retried on
     * the next call.
     */
    private var lastFetchTime: Long = 0

    /**
     * These defaults hold until a fetch or an accepted save replaces them.
     */
    var parent1Percent = 10
    var parent2Percent = 5
    var parent3Percent = 3

    /**
     * completion runs only after a successful response whose data is a JSON object, or an error
     * code. It is not called when the cache is still fresh, or on non-object data.
     */
    fun fetchStats(completion: () -> Unit) {
        // Example: after a success at time t, a call at t+599,999 ms reuses the cache and a call
        // at t+600,000 ms fetches again.
        val now = Date().time
        // Refresh when the shop changed or the cached stats are older than ten minutes
        if (cachedShopId != ShopRepository.activeShop!!.sid || now - lastFetchTime >= 10*60*1000) {
            currentMonthMembers = "获取中"
            totalMembers = "获取中"

            cachedShopId = ShopRepository.activeShop!!.sid
            // Captured so that a response arriving after the shop has changed is dropped without
            // touching the cache.
            val requestShopId = cachedShopId
            ApiClient
                    .get(
                            "analysis/status/distribution",
                            mapOf(
                                    "sid" to ShopRepository.activeShop!!.sid.toString()
                            ),
                            {code, _, data ->
                                if (requestShopId != cachedShopId) return@get
                                // With code 0 but data that is not a JSON object, nothing changes
                                // and the placeholders stay.
                                if (code == 0) {
                                    if (data is JSONObject) {
                                        lastFetchTime = Date().time
                                        currentMonthMembers = "${data.optInt("current_month", 0)}人"
                                        totalMembers = "${data.optInt("all", 0)}人"

                                        // Missing keys fall back to the same 10, 5 and 3 defaults
                                        // as the fields.
                                        parent1Percent = data.optInt("parent_1_percent", 10)
                                        parent2Percent = data.optInt("parent_2_percent", 5)
                                        parent3Percent = data.optInt("parent_3_percent", 3)

                                        completion()
                                    }
                                } else {
                                    currentMonthMembers = "获取失败"
                                    totalMembers = "获取失败"
                                    completion()
                                }
                            }
                    )
        }
    }

    /**
     * A local check failure shows a toast and calls completion(1), and otherwise completion gets
     * the server's code.
     */
    fun savePercents(f: Map<String, Any>, completion: (Int) -> Unit) {
        val data = JSONObject(f)

        // Missing keys read as 0 and so fail the range checks below.
        val p1 = data.optInt("parent_1_percent", 0)
        val p2 = data.optInt("parent_2_percent", 0)
        val p3 = data.optInt("parent_3_percent", 0)

        if (!(p1 > 0 && p1 < 100)) {
            DialogUtils.showGlobalToast("一级提点越界")
            completion(1)
        } else if (!(p2 > 0 && p2 < 100)) {
            DialogUtils.showGlobalToast("二级提点越界")
            completion(1)
        } else if (!(p3 > 0 && p3 < 100)) {
            DialogUtils.showGlobalToast("三级提点越界")
            completion(1)
        } else if (p1+p2+p3 >= 100) {
            DialogUtils.showGlobalToast("累计提点越界")
            completion(1)
        } else if (!(p3 + 1 <= p2 && p1 > p2)) {
            DialogUtils.showGlobalToast("提点必须按级别递减")
            completion(1)
        } else {
            data.put("sid", ShopRepository.activeShop!!.sid)
            ApiClient.post("plugin/distribution/setting", data, {code, text, _ ->
                if (code != 0) {
                    ToastUtils.showShort(text)
                } else {
                    // Local fields change only after the server accepts the save, so a rejected
                    // save keeps the old values.
                    parent1Percent = p1
                    parent2Percent = p2
                    parent3Percent = p3
                }
                completion(code)
            })
        }
    }
}
