/*
 * Keeps one set of bank account details and a paged settlement log as process-wide state. It loads
 * and saves them through ApiClient under the "wxBank" paths, keyed by the active shop's sid.
 * fetchBankInfo fills the shared bankInfo in place, and bindBank replaces it only after a
 * successful PUT. fetchSettleLog appends one page at a time to payRecords and advances currentPage
 * on success. Call reset before reloading the log from page one, or new pages keep piling onto the
 * old ones.
 */
package app.cashier.analysis

import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.forEachJson
import com.fenbenor.extension.toDate
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object WxBankManager {

    var bankInfo = Bank("", "", "", 0.0)

    data class Bank(
        var bankCode: String,
        var bankNo: String,
        var trueName: String,
        var wallet: Double,
    )

    fun fetchBankInfo(completion: (code: Int, info: String) -> Unit) {
        val params = mutableMapOf<String, String>()
        // With no active shop the request still goes out, with sid "0", instead of failing.
        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()

        ApiClient.get("wxBank", params) { code, info, data ->
            if (data is JSONObject) {
                // Fields change only when the body is a JSONObject; a missing bank_code becomes
                // "1002", other missing strings become empty and wallet becomes 0.0.
                bankInfo.bankCode = data.optString("bank_code", "1002")
                bankInfo.bankNo = data.optString("bank_no")
                bankInfo.trueName = data.optString("true_name")
                bankInfo.wallet = data.optDouble("wallet", 0.0)
            }
            // Runs for every response, errors included, so callers must check code themselves.
            completion(code, info)
        }
    }

    fun bindBank(bank: Bank, completion: (code: Int, info: String) -> Unit) {
        val params = mutableMapOf<String, Any>()
        // Unlike the fetch methods, this throws when no shop is active.
        params["sid"] = ShopRepository.getActiveShop()!!.sid
        params["bank_code"] = bank.bankCode
        params["bank_no"] = bank.bankNo
        params["true_name"] = bank.trueName

        ApiClient.put("wxBank", JSONObject(params)) { code, info, _ ->
            if (code == 0) {
                // The caller's object itself becomes bankInfo, so later edits to it change the
                // stored details; wallet is never sent.
                bankInfo = bank
            }
            completion(code, info)
        }
    }

    /**
     * Page number for the next fetchSettleLog request.
     */
    var currentPage = 1
    val payRecords = mutableListOf<BankPay>()

    fun reset() {
        currentPage = 1
        payRecords.clear()
    }


    data class BankPay(
        val bankCode: String, val bankNo: String,
        val trueName: String,
        val partnerTradeNo: String, val paymentNo: String,
        val amount: Int, val fees: Int, val status: String, val reason: String, val createAt: Date
    )

    fun fetchSettleLog(completion: (code: Int, info: String, end: Boolean) -> Unit) {
        val params = mutableMapOf<String, String>()
        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["page"] = currentPage.toString()

        ApiClient.get("wxBank/settle/log", params) { code, info, data ->
            var end = false
            if (data is JSONArray) {
                data.forEachJson { json ->
                    if (json is JSONObject) {
                        val bankCode = json.optString("bank_code")
                        val bankNo = json.optString("bank_no")
                        val trueName = json.optString("true_name")
                        val partnerTradeNo = json.optString("partner_trade_no")
                        val paymentNo = json.optString("payment_no")
                        val amount = json.optInt("amount_fen")
                        val fees = json.optInt("fees_fen")
                        val status = json.optString("status")
                        val reason = json.optString("reason")
                        // When toDate yields null the record is stamped with the current time.
                        val createAt = json.optString("create_at").toDate() ?: Date()
                        payRecords.add(
                            BankPay(
                                bankCode, bankNo, trueName,
                                partnerTradeNo, paymentNo,
                                amount, fees, status, reason, createAt
                            )
                        )
                    }
                }
                // a page with fewer than 30 entries is the last one
                end = data.length() < 30
            }
            // A failed request leaves the counter alone, so the next call asks for the same page
            // again.
            if (code == 0) {
                currentPage++
            }
            // end stays false for a non-array body; a page of 30 rows gives false, so the next
            // call requests page 2, while 12 rows gives true.
            completion(code, info, end)
        }
    }
}
