/*
 * Wraps five GET requests against cashier analysis endpoints and turns their JSON replies into the
 * small data classes declared here. Each request method shows a KProgressHUD on the top activity
 * and sends the active shop's sid (0 when no shop is active) plus the date. The HUD is dismissed
 * first thing in the callback, and the parsed result then goes to the caller's complete lambda.
 * The two stock-bill methods share one parsing loop that inserts date header rows, and
 * fetchCardStockBills turns a list position into a server id through paymentTypeIds.
 */
package app.cashier.analysis

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.forEachJson
import com.fenbenor.extension.forEachJsonIndexed
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import org.json.JSONObject

object CashierAnalysis {
    private val payTypeIds = listOf("现金", "银联卡", "微支付", "支付宝", "其它", "免单")
    private val cardTypeNames = listOf("耗折扣储值卡", "耗会员价储值卡", "耗返额储值卡", "耗次卡", "耗时段卡", "")
    /**
     * fetchCardStockBills indexes this five-entry list by its payTypeId argument, so only 0 to 4
     * are valid there; any other value throws IndexOutOfBoundsException before the request is
     * sent.
     */
    private val paymentTypeIds = listOf(3, 12, 13, 6, 8)

    /**
     * Returns the six fixed names, the last of which is empty, for callers that need the card type
     * labels in this order.
     */
    val cardTypes: List<String> get() = cardTypeNames
    val paymentTypes: List<String> get() = payTypeIds

    /**
     * The list is filled by parseFlowStates from the reply's Data array, one Double per element
     * and in the same order.
     */
    data class FlowState(val operator: String, val creatorUid: Int, val total: Double, val list: MutableList<Double>)
    data class FlowIndex(val section: Int, val row: Int)
    data class StockBill(val bid: Int, val uuid: String, val buyer: String, val payFees: Double)
    /**
     * tid is not read from the reply; fetchCashierStates derives it from the record's position in
     * its inner array.
     */
    data class CashierState(val operator: String, val uid: Int, val typeName: String, val tid: Int, val amount: Double)

    /**
     * Success requires both code 0 and an object payload; every other reply reports code 1 with
     * the server's info and an empty JSONObject, so the caller never receives null and never sees
     * the server's own code.
     */
    fun requestCardPrint(dateStr: String, complete: (Int, String, JSONObject) -> Unit) {
        val loading = KProgressHUD(ActivityUtils.getTopActivity())
        loading.show()

        val params = mutableMapOf<String, String>()
        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["date"] = dateStr

        ApiClient.get("analysis/cashier/card/print", params) { code, info, data ->
            loading.dismiss()
            if (code == 0 && data is JSONObject) {
                complete(0, "", data)
            } else {
                complete(1, info, JSONObject())
            }
        }
    }

    /**
     * The reply is an array of arrays, and every object in every inner array is flattened into one
     * list. A code of 0 with a non-array payload yields an empty list, while a non-zero code shows
     * a toast and passes null.
     */
    fun fetchCashierStates(dateStr: String, complete: (Int, String, List<CashierState>?) -> Unit) {
        val loading = KProgressHUD(ActivityUtils.getTopActivity())
        loading.show()

        val params = mutableMapOf<String, String>()
        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["date"] = dateStr

        ApiClient.get("analysis/cashier", params) { code, info, data ->
            loading.dismiss()
            if (code == 0) {
                val values = mutableListOf<CashierState>()
                if (data is JSONArray) {
                    data.forEachJson { values1 ->
                        if (values1 is JSONArray) {
                            values1.forEachJsonIndexed { idx, jo ->
                                if (jo is JSONObject) {
                                    val operator = jo.optString("operator")
                                    val uid = jo.optInt("uid")
                                    val typeName = jo.optString("type_name")
                                    val amount = jo.optDouble("amount")
                                    // The position is shifted down by one, so an inner array [a,
                                    // b, c] produces tids -1, 0 and 1, and this numbering restarts
                                    // for each inner array.
                                    values.add(CashierState(operator, uid, typeName, idx - 1, amount))
                                }
                            }
                        }
                    }
                }
                complete(code, info, values)
            } else {
                ToastUtils.showShort(info)
                complete(code, info, null)
            }
        }
    }

    /**
     * The server's code is passed through unchanged, and whether a list is produced depends only
     * on the payload being an array, so a non-zero code with an array payload still delivers
     * parsed flows.
     */
    fun fetchCardFlows(dateStr: String, complete: (Int, String, List<FlowState>?) -> Unit) {
        val loading = KProgressHUD(ActivityUtils.getTopActivity())
        loading.show()

        val params = mutableMapOf<String, String>()
        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["date"] = dateStr

        ApiClient.get("analysis/cashier/card", params) { code, info, data ->
            loading.dismiss()
            if (data is JSONArray) {
                complete(code, info, parseFlowStates(data))
            } else {
                complete(code, info, null)
            }
        }
    }

    /**
     * payTypeId is sent to the server as given, unlike fetchCardStockBills, which maps it through
     * paymentTypeIds.
     */
    fun fetchStockBills(uid: Int, dateStr: String, payTypeId: Int, complete: (Int, String, List<StockBill>) -> Unit) {
        val loading = KProgressHUD(ActivityUtils.getTopActivity())
        loading.show()

        val params = mutableMapOf<String, String>()
        // Created before the request so that the failure branch hands back an empty list rather
        // than null.
        val values = mutableListOf<StockBill>()

        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["date"] = dateStr
        params["uid"] = uid.toString()
        params["pay_type_id"] = payTypeId.toString()
        ApiClient.get("analysis/cashier/stock", params) { code, info, data ->
            loading.dismiss()
            if (code == 0 && data is JSONArray) {
                // tag starts empty, so the first record gets a header row unless its create_at is
                // empty. Dates A, A, B produce header A, bill, bill, header B, bill, which assumes
                // the server returns records grouped by date.
                var tag = ""
                for (i in 0 until data.length()) {
                    val jo = data.optJSONObject(i)
                    // a new create_at date starts with a header row that has bid 0
                    if (tag != jo.optString("create_at")) {
                        tag = jo.optString("create_at")
                        // A header row carries the date in the buyer field with bid 0, an empty
                        // uuid and 0.0 fees, so consumers can tell it apart by bid.
                        values.add(StockBill(0, "", tag, 0.0))
                    }

                    values.add(
                        StockBill(
                            jo.optInt("bid"),
                            jo.optString("uuid"),
                            jo.optString("real_name"),
                            jo.optDouble("pay_fees")
                        )
                    )
                }
                complete(0, "", values)
            } else {
                complete(code, info, values)
            }
        }
    }

    fun fetchCardStockBills(uid: Int, dateStr: String, payTypeId: Int, complete: (Int, String, List<StockBill>) -> Unit) {
        val loading = KProgressHUD(ActivityUtils.getTopActivity())
        loading.show()

        val params = mutableMapOf<String, String>()
        val values = mutableListOf<StockBill>()

        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["date"] = dateStr
        params["uid"] = uid.toString()
        // Translates the caller's index into the server's id, so payTypeId 0 sends the first entry
        // of paymentTypeIds.
        params["pay_type_id"] = paymentTypeIds[payTypeId].toString()
        ApiClient.get("analysis/cashier/card/stock", params) { code, info, data ->
            loading.dismiss()
            if (code == 0 && data is JSONArray) {
                var tag = ""
                for (i in 0 until data.length()) {
                    val jo = data.optJSONObject(i)
                    // a new create_at date starts with a header row that has bid 0
                    if (tag != jo.optString("create_at")) {
                        tag = jo.optString("create_at")
                        values.add(StockBill(0, "", tag, 0.0))
                    }

                    values.add(
                        StockBill(
                            jo.optInt("bid"),
                            jo.optString("uuid"),
                            jo.optString("real_name"),
                            jo.optDouble("pay_fees")
                        )
                    )
                }
                complete(0, "", values)
            } else {
                complete(code, info, values)
            }
        }
    }

    /**
     * Elements that are not JSONObject are skipped. The keys here are capitalised, unlike those
     * used by the other endpoints in this object.
     */
    private fun parseFlowStates(array: JSONArray): List<FlowState> {
        val values = mutableListOf<FlowState>()

        array.forEachJson {
            if (it is JSONObject) {
                val state = FlowState(
                    it.optString("Operator"),
                    it.optInt("CreatorUid"),
                    it.optDouble("Total"),
                    mutableListOf()
                )
                val list = it.optJSONArray("Data")
                // The range 0..length-1 visits every index, and an empty Data array gives an empty
                // range and an empty list.
                for (i in 0..list.length() - 1) {
                    state.list.add(list.optDouble(i))
                }
                values.add(state)
            }
        }
        return values
    }
}
