/*
 * Holds one bill at a time in a process-wide singleton: header fields, per-staff performance rows
 * and title/description items. loadBillPerformance fetches the bill named by the current billId,
 * overwrites these fields from the reply and then reports through its callback, so billId must be
 * set before calling it. reset puts every field back to its starting value. The loading, saving,
 * confirmed and editable flags are only stored here and read through the is-prefixed getters.
 */
package app.shop.menu.state

import com.fenbenor.extension.isoDate
import com.dortabex.cashier.utils.ApiClient
import java.util.Date

object BillStore {
    var createAt = Date()
    var originPrice = 0.0
    var payFees = 0.0
    /**
     * One staff member's share of the bill; commission and performance are var, so they can be
     * changed in place while the other fields stay fixed.
     */
    data class BillPerformance(
        val bpId: Int,
        val uid: Int,
        val realName: String,
        var commission: Double,
        var performance: Double,
        val isAppoint: Boolean
    ) {
        val appoint get() = isAppoint
    }

    var sellTypeId = 0
    var memberCardId = 0
    var billId = 0
    var uuid = ""
    var attachPic = ""
    var realName = ""
    var status = 0
    var mark = ""
    /**
     * reset swaps in new collections, while loadBillPerformance clears and refills the existing
     * ones, so a reference kept by a caller sees a reload but not a reset.
     */
    var performances = mutableListOf<BillPerformance>()
    /**
     * Maps each row's title to its desc; with rows {A,1} and {A,2} the later one wins and
     * items["A"] is "2".
     */
    var items = mutableMapOf<String, String>()
    var loading = false
    var saving = false
    var confirmed = false
    var editable = true
    // Names other callers read the flags under.
    val isLoading get() = loading
    val isSaving get() = saving
    val isConfirmed get() = confirmed
    /**
     * The JVM name avoids a clash with the setter the JVM already generates for the loading
     * property, which has the same signature.
     */
    @JvmName("markLoading") fun setLoading(value: Boolean) { loading = value }
    fun getUUID() = uuid

    fun reset() {
        createAt = Date()
        originPrice = 0.0
        payFees = 0.0
        performances = mutableListOf()
        sellTypeId = 0
        memberCardId = 0
        billId = 0
        uuid = ""
        attachPic = ""
        realName = ""
        status = 0
        mark = ""
        items = mutableMapOf()
        loading = false
        saving = false
        confirmed = false
        editable = true
    }

    /**
     * Sends bid = billId. The callback gets the server's code and resp on failure, 1 and a fixed
     * message when code is 0 but the payload is not a JSONObject, and 0 with resp after a full
     * update.
     */
    fun loadBillPerformance(completion: (code: Int, msg: String) -> Unit) {
        ApiClient.instance.get(
            "bill_performance",
            map = mapOf("bid" to this.billId.toString())
        ) { code, resp, payload ->
            if (code == 0) if (payload is org.json.JSONObject) {
                this.status = payload.optInt("creator_uid")
                this.memberCardId = payload.optInt("member_card_id")
                // optDouble yields NaN for a missing key, while optInt and optString yield 0 and
                // "".
                this.payFees = payload.optDouble("pay_fees")
                this.originPrice = payload.optDouble("origin_price")
                this.sellTypeId = payload.optInt("sell_type_id")
                this.uuid = payload.optString("uuid")
                this.attachPic = payload.optString("attach_pic")
                this.realName = payload.optString("real_name")
                this.billId = billId
                // A create_at that isoDate cannot parse falls back to the current time.
                this.createAt = payload.optString("create_at").isoDate() ?: Date()
                this.mark = payload.optString("mark")
                // Cleared first so that rows from a previously loaded bill do not linger.
                this.performances.clear()
                val list = payload.optJSONArray("list")
                for (i in 0 until list.length()) {
                    val item = list.getJSONObject(i)
                    this.performances.add(
                        BillPerformance(
                            bpId = item.optInt("bpid"),
                            uid = item.optInt("uid"),
                            realName = item.optString("real_name"),
                            commission = item.optDouble("commission"),
                            performance = item.optDouble("performance"),
                            isAppoint = item.optBoolean("is_appoint")
                        )
                    )
                }
                this.items.clear()
                val item = payload.optJSONArray("items")
                for (i in 0 until item.length()) {
                    val row = item.getJSONObject(i)
                    this.items[row.optString("title")] = row.optString("desc")
                }
                // Called only after both performances and items have been rebuilt.
                completion(code, resp)
            } else completion(1, "数据格式错误") else completion(code, resp)
        }
    }
}
