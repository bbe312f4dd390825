/*
 * Keeps the local bill table in step with the server for one shop and answers a recent-bills count
 * for the active shop. sync builds the at parameter from the newest local bill's updateAt and
 * requests sync/bills. On rc 0 with an array, it saves each element before calling completion.
 * Deleted rows are removed by bid, while other rows are matched by uuid and then inserted or
 * updated. countRecentBills reads the active shop and its user and asks the DAO for unsettled
 * bills since a cutoff.
 */
package com.fenbenor.data

import com.dortabex.cashier.data.Bills

import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.formatIsoMillis
import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.toMoneyNumberString
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

object BillSync: Syncable {
    /**
     * 账单
     */
    class Bill : Bills.Bill() {
        /**
         * Key upsertBill looks rows up by; removal instead goes through get(Int) with the server's
         * bid.
         */
        var uuid : String = ""

        var billId : Int = 0
        var buyerUid : Int = 0         //购买者编号
        var creatorUid : Int = 0       //创建者编号
        var memberCardId : Int = 0     //会员卡编号
        var sellTypeId : Int = 0       //售卖方式
        var sid: Int = 0
        var payFees : BigDecimal? = BigDecimal.ZERO  //支付费用
        var createAt : Date = Date()           //创建时间
        var repaymentBid : Int = 0      //还款时对应账单编号
        var updateAt : Date = Date()    // 更新时间
        /**
         * Set to false for new bills and never set to true by the sync, because deleted server
         * rows are removed locally instead.
         */
        var isDeleted: Boolean = false
        /**
         * Not written by upsertBill, so an update leaves the stored value as it was.
         */
        var seted: Boolean = false      //已结算
        var arrears: BigDecimal? = BigDecimal.ZERO //欠款
        var mark: String = ""
        /**
         * Comma-separated uuid, money-formatted payFees, buyerUid, creatorUid, memberCardId and
         * createAt; a null payFees appears as the text "null".
         */
        override fun toString(): String {
            return "${uuid}," +
                    "${payFees?.toMoneyNumberString()},"+
                    "$buyerUid,"+
                    "$creatorUid,"+
                    "$memberCardId,"+
                    "${createAt.formatIsoMillis()}"

        }
    }

    abstract class BillDao {
        abstract fun findLatestBySid(sid: Int): Bill?

        abstract operator fun get(bid: Int): Bill?

        abstract operator fun get(uuid: String): Bill?

        abstract fun sumNonMemberFeesSince(sid: Int, since: Date): BigDecimal

        abstract fun sumMemberFeesSince(sid: Int, since: Date): BigDecimal

        abstract fun countSince(sid: Int, since: Date): Int

        abstract fun insert(bill: Bill)

        abstract fun update(bill: Bill)

        abstract fun delete(bill: Bill)

        abstract fun findArrearsByBuyer(buyerUid: Int): List<Bill>

        abstract fun findSettledBySidAndCreator(from: Date, sid: Int, creatorUid: Int, settled: Boolean): List<Bill>

        abstract fun countUnsettledSince(from: Date, sid: Int,  uid: Int ): Int

        abstract fun countByBuyer(buyerUid: Int): Int

        /**
         * Deletes every local bill of this buyer.
         */
        abstract fun deleteByUid(buyerUid: Int)

        // Names the screens use for the queries above.
        fun totalSales(sid: Int, since: Date) = sumNonMemberFeesSince(sid, since)
        /**
         * Same query as totalSales; both sum non-member fees.
         */
        fun sumBillAmount(sid: Int, since: Date) = sumNonMemberFeesSince(sid, since)
        fun cardConsumption(sid: Int, since: Date) = sumMemberFeesSince(sid, since)
        fun sumDcCost(sid: Int, since: Date) = sumMemberFeesSince(sid, since)
        fun billCount(sid: Int, since: Date) = countSince(sid, since)
        fun countBills(sid: Int, since: Date) = countSince(sid, since)
        /**
         * Returns the arrears query's rows, not every bill of the buyer.
         */
        fun findByMember(buyerUid: Int) = findArrearsByBuyer(buyerUid)
    }

    /**
     * Alias kept for callers; all work happens in sync.
     */
    fun fetchBills(sid: Int, completion: (rc: Int, msg: String, cnt: Int) -> Unit) = sync(sid, completion)

    override fun sync(sid: Int, completion: (rc: Int, msg: String, cnt: Int) -> Unit) {
        val latest = CApp.database.billDao().findLatestBySid(sid)
        // One second past the epoch when the shop has no local bill yet; otherwise it is replaced
        // by the latest bill's updateAt.
        var at = Date(1000)
        latest?.let {
            at = latest.updateAt
        }
        ApiClient.instance.request(HttpMethod.GET, "sync/bills", JSONObject(mapOf("at" to at.toTimestamp(), "sid" to sid.toString())), { rc, msg, json ->
            if (rc == 0 && json is JSONArray) {
                saveBills(json)
                // Counts every array element, including rows that saveBills skipped after an
                // exception.
                completion(rc, msg, json.length())
            } else {
                completion(rc, msg, 0)
                }
            // Runs on every response, after completion has already been called.
            LogUtils.a(rc, msg)
        })

    }

    private fun saveBills(jsonArray: JSONArray) {
        // One bad row, such as a missing bid, is skipped; the rows before and after it are saved.
        val billDao = CApp.database.billDao()
        (0 until jsonArray.length()).forEach { i ->
            try {
                val billJson = jsonArray.getJSONObject(i)
                if (billJson.optString("delete_at", "null") != "null") {
                    // Deletion matches by bid, while upsertBill matches by uuid.
                    removeBill(billDao, billJson.getInt("bid"))
                } else {
                    upsertBill(billDao, billJson)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun removeBill(billDao: BillDao, bid: Int) {
        billDao.get(bid)?.let {
            billDao.delete(it)
        }
    }

    private fun upsertBill(billDao: BillDao, billJson: JSONObject) {
        // getString throws when uuid is missing, so only that row is skipped by saveBills' per-row
        // catch.
        val uuid = billJson.getString("uuid")
        var bill = billDao.get(uuid)
        var isCreate = false
        if (bill == null) {
            bill = Bill()
            bill.isDeleted =false
            isCreate = true
        }
        bill.uuid = billJson.getString("uuid")
        bill.billId = billJson.getInt("bid")
        bill.sid = billJson.getInt("sid")
        bill.buyerUid = billJson.getInt("buyer_uid")
        bill.creatorUid = billJson.getInt("creator_uid")
        bill.memberCardId = billJson.getInt("member_card_id")
        bill.sellTypeId = billJson.getInt("sell_type_id")
        // Going through the double's string keeps 12.5 as 12.5 instead of its binary expansion; a
        // missing or null value reads as 0.
        bill.payFees = BigDecimal(billJson.optDouble("pay_fees", 0.0).toString())
        bill.createAt = billJson.optString("create_at").toIsoDate() ?: Date()
        bill.arrears = BigDecimal(billJson.optDouble("arrears", 0.0).toString())
        // optInt gives 0 when repayment_bid is missing or not numeric.
        bill.repaymentBid = billJson.optInt("repayment_bid")
        // Required: a missing mark throws and the row is not saved.
        bill.mark = billJson.getString("mark")
        // Falls back to the current time when toIsoDate gives null, and that value can become the
        // next sync's at.
        bill.updateAt = billJson.optString("update_at").toIsoDate() ?: Date()
        if (isCreate) {
            billDao.insert(bill)
        } else {
            billDao.update(bill)
        }
    }

    /**
     * Counts unsettled bills created since local midnight seven days ago. For example, on the 3rd
     * the add steps back into the previous month, and the time is then reset to 00:00:00.000.
     */
    fun countRecentBills(): Int {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0)
        // The six-argument set leaves milliseconds untouched, so this clears them for an exact
        // midnight cutoff.
        calendar.set(Calendar.MILLISECOND, 0)
        // With no active shop, both sid and the user uid fall back to 0 before the count query
        // runs.
        val sid = ShopRepository.activeShop?.sid ?: 0
        val user_uid = CApp.database.userDataSource().findUser(sid,ShopRepository.activeShop?.role ?: 2)?.uid ?:0
        return CApp.database.billDao().countUnsettledSince(calendar.time, sid, user_uid)
    }

}
