/*
 * Pulls a shop's bill performance rows from the server and mirrors them into the local table.
 * fetchBillPerformances builds the at parameter from the newest local row and sends a GET to
 * sync/bill_performances. On rc 0 with an array, it passes the array to saveBillPerformances
 * before calling completion. Each element is either removed by bpid or, through
 * upsertBillPerformance, inserted or updated depending on whether get(bpid) finds a row.
 */
package com.fenbenor.data

import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Date

object BillPerformanceSync {
    /**
     * 账单提成
     */
    class BillPerformance{
        /**
         * Key the sync matches on: get(bpid) decides between insert and update, and removal looks
         * rows up by it.
         */
        var bpid : Int = 0
        var bid : Int = 0
        var buyerUid : Int = 0
        var employeeUid : Int = 0
        var memberCardId : Int = 0
        var sid: Int = 0
        var payFees : BigDecimal? = BigDecimal.ZERO    //支付费用
        var commission : BigDecimal? = BigDecimal.ZERO //提成金额
        var performance : BigDecimal? = BigDecimal.ZERO // 业绩
        var createAt : Date = Date()        //创建时间
        var updateAt : Date = Date()        //更新时间
        /**
         * upsertBillPerformance never writes this, so an updated row keeps its mark and a new one
         * starts empty.
         */
        var mark : String = ""
        var isAppoint : Boolean = false
    }

    /**
     * Abstract; the database class supplies the implementation, reached through
     * CApp.database.billPerformanceDao().
     */
    abstract class BillPerformanceDao {
        abstract fun findLatestBySid(sid: Int): BillPerformance?

        abstract operator fun get(bpid: Int): BillPerformance?

        /**
         * One employee's rows of a shop created between start and end.
         */
        abstract fun listByEmployee(sid: Int, employeeUid: Int, start: Date, end: Date): List<BillPerformance>

        abstract fun insert(billPerformance: BillPerformance)

        abstract fun update(billPerformance: BillPerformance)

        abstract fun delete(billPerformance: BillPerformance)

        fun queryBillPerformances(sid: Int, employeeUid: Int, start: Date, end: Date) = listByEmployee(sid, employeeUid, start, end)
    }

    fun fetchBillPerformances(sid: Int, completion: (rc: Int, msg: String, cnt: Int) -> Unit) {
        val latest = CApp.database.billPerformanceDao().findLatestBySid(sid)
        // With no local row for the shop, at stays one second past the epoch; otherwise it becomes
        // the latest row's updateAt.
        var at = Date(1000)
        latest?.let {
            at = latest.updateAt
        }
        ApiClient.instance.request(HttpMethod.GET, "sync/bill_performances", JSONObject(mapOf("at" to at.toTimestamp(), "sid" to sid.toString())), { rc, msg, json ->
            if (rc == 0 && json is JSONArray) {
                saveBillPerformances(json)
                // Reports the array length, not the rows written, so rows skipped after an
                // exception are still counted.
                completion(rc, msg, json.length())
            } else {
                completion(rc, msg, 0)
            }
        })
    }

    private fun saveBillPerformances(jsonArray: JSONArray) {
        // One try around the whole loop: an exception on row i leaves rows 0..i-1 written and
        // skips every row after i.
        try {
            val billPerformanceDao = CApp.database.billPerformanceDao()
            (0 until jsonArray.length()).forEach { i ->
                val billPerformanceJson = jsonArray.getJSONObject(i)
                // optString gives the text "null" both for a missing key and for a JSON null, so
                // only those rows are upserted; any other delete_at removes the row.
                if (billPerformanceJson.optString("delete_at", "null") != "null") {
                    removeBillPerformance(billPerformanceDao, billPerformanceJson.getInt("bpid"))
                } else {
                    upsertBillPerformance(billPerformanceDao, billPerformanceJson)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeBillPerformance(billPerformanceDao: BillPerformanceDao, bpid: Int) {
        billPerformanceDao[bpid]?.let {
            billPerformanceDao.delete(it)
        }
    }

    private fun upsertBillPerformance(billPerformanceDao: BillPerformanceDao, billPerformanceJson: JSONObject) {
        // getInt throws when bpid is missing or not numeric, which ends the batch through the
        // caller's catch.
        var billPerformance = billPerformanceDao.get(billPerformanceJson.getInt("bpid"))

        var isCreate = false
        if (billPerformance == null) {
            billPerformance = BillPerformance()
            isCreate = true
        }
        billPerformance.bpid = billPerformanceJson.getInt("bpid")
        billPerformance.bid = billPerformanceJson.getInt("bid")
        billPerformance.sid = billPerformanceJson.getInt("sid")
        billPerformance.buyerUid = billPerformanceJson.getInt("buyer_uid")
        billPerformance.employeeUid = billPerformanceJson.getInt("employee_uid")
        billPerformance.memberCardId = billPerformanceJson.getInt("member_card_id")
        // A missing or null amount is stored as 0 (the DAO binds it as a double). The string step
        // keeps 0.1 as 0.1.
        billPerformance.payFees = BigDecimal(billPerformanceJson.optDouble("pay_fees", 0.0).toString())
        // For example, performance 12 reads as 12.0, becomes the string "12.0" and is stored as a
        // BigDecimal of scale 1.
        billPerformance.performance = BigDecimal(billPerformanceJson.optDouble("performance", 0.0).toString())
        billPerformance.commission = BigDecimal(billPerformanceJson.optDouble("commission", 0.0).toString())
        billPerformance.createAt = billPerformanceJson.optString("create_at").toIsoDate() ?: Date()
        billPerformance.isAppoint = billPerformanceJson.optBoolean("is_appoint")
        // When toIsoDate gives null, the current time is stored; fetchBillPerformances takes the
        // latest row's updateAt as the next at value.
        billPerformance.updateAt = billPerformanceJson.optString("update_at").toIsoDate() ?: Date()
        if (isCreate) {
            billPerformanceDao.insert(billPerformance)
        } else {
            billPerformanceDao.update(billPerformance)
        }
    }
}
