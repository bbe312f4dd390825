package com.dortabex.cashier.data

import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.fenbenor.data.BillPerformanceSync.BillPerformance
import org.json.JSONObject
import java.math.BigDecimal

/**
 * The other version's performance records: one employee's performance and commission on a bill,
 * kept in the local BillPerformance table. The object is the store CApp.db().performances().
 */
object Performances {
    class Performance(val row: BillPerformance) {
        /** The employee. */
        val accountId: Int get() = row.employeeUid
        /** The buyer asked for this employee. */
        val designated: Boolean get() = row.isAppoint
        /** The performance credited to the employee. */
        var amount: BigDecimal
            get() = row.performance ?: BigDecimal.ZERO
            set(value) { row.performance = value }
        var commission: BigDecimal
            get() = row.commission ?: BigDecimal.ZERO
            set(value) { row.commission = value }

        /** Sends the amounts to the server (PUT bill_performance); done(true) once it took them. */
        fun submit(done: (Boolean) -> Unit) {
            ApiClient.instance.put("bill_performance", JSONObject().put(row.bpid.toString(), JSONObject().apply {
                put("bpid", row.bpid)
                put("performance", amount.toDouble())
                put("commission", commission.toDouble())
            })) { code, _, _ -> done(code == 0) }
        }
    }

    /** The performance records of one bill. */
    fun ofBill(bid: Int): List<Performance> =
        Rows.ints("select bpid from BillPerformance where bid=? order by bpid", bid)
            .mapNotNull { CApp.db.billPerformanceDao()[it]?.let(::Performance) }

    /** Stores a record locally (a new one is added). */
    fun replace(p: Performance) {
        val dao = CApp.db.billPerformanceDao()
        if (dao[p.row.bpid] == null) dao.insert(p.row) else dao.update(p.row)
    }
}
