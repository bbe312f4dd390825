/*
 * Holds recharge statistics for the active shop and turns the current month's figures into display
 * texts. fetchStatistics is gated by shop id and a ten-minute window. It requests
 * analysis/status/dc_recharge, writes four periods into the shared statistics object, and derives
 * countText and amountText from the current month only.
 */
package app.plugin.dcrecharge

import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONObject
import java.util.Date

object DcRechargeState {
    /**
     * The fields are var so the single statistics instance is updated in place. Anyone holding
     * statistics sees new values after each object response.
     */
    data class State(var count: Int, var amount: Double)
    data class Statistics(val today: State, val yesterday: State, val currentMonth: State, val lastMonth: State)
    private var lastSid = 0
    private var lastFetchTime = 0L
        private set
    var countText = ""
    var amountText = ""
    val statistics = Statistics(State(0, 0.0), State(0, 0.0), State(0, 0.0), State(0, 0.0))

    fun fetchStatistics(completion: () -> Unit) {
        // 600000 ms is ten minutes. For example, a fetch at t=0 for shop 5 is reused until
        // t=600000, unless the active shop changes first.
        if (lastSid != ShopRepository.activeShop!!.sid || Date().time - lastFetchTime >= 600000) {
            countText = "获取中"
            amountText = "获取中"
            lastSid = ShopRepository.activeShop!!.sid
            ApiClient.get("analysis/status/dc_recharge", mapOf("sid" to ShopRepository.activeShop!!.sid.toString())) { err, _, data ->
                if (err == 0) {
                    if (data is JSONObject) {
                        lastFetchTime = Date().time
                        // Inside each period object, a missing count or amount falls back to 0.
                        statistics.today.count = data.optJSONObject("today").optInt("count", 0)
                        statistics.today.amount = data.optJSONObject("today").optDouble("amount", 0.0)
                        statistics.yesterday.count = data.optJSONObject("yesterday").optInt("count", 0)
                        statistics.yesterday.amount = data.optJSONObject("yesterday").optDouble("amount", 0.0)
                        statistics.currentMonth.count = data.optJSONObject("current_month").optInt("count", 0)
                        statistics.currentMonth.amount = data.optJSONObject("current_month").optDouble("amount", 0.0)
                        statistics.lastMonth.count = data.optJSONObject("last_month").optInt("count", 0)
                        statistics.lastMonth.amount = data.optJSONObject("last_month").optDouble("amount", 0.0)
                        // For example, current_month {count: 12, amount: 350.5} gives "12笔", and
                        // amountText comes from toMoneyString on 350.5 as a BigDecimal.
                        countText = statistics.currentMonth.count.toString() + "笔"
                        amountText = statistics.currentMonth.amount.toBigDecimal().toMoneyString()
                        completion()
                    }
                } else {
                    // On an error code both texts show failure and lastFetchTime stays unchanged,
                    // so the next call requests again.
                    countText = "获取失败"
                    amountText = "获取失败"
                    completion()
                }
            }
        }
    }
}
