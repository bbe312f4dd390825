package com.dortabex.cashier.data

import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.fenbenor.data.BillSync
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Date

/**
 * The other version's bills. They are the rows of the local Bill table (BillSync.Bill extends
 * Bill); the object is the bill store the other version reaches as CApp.bills() / CApp.db().bills().
 */
object Bills {
    /**
     * One bill as the other version's screens read it.
     */
    abstract class Bill {
        private val row get() = this as BillSync.Bill

        val id: Int get() = row.billId
        /** The bill's receipt key (TicketActivity's "tid"). */
        val ticketId: String get() = row.uuid
        val openBid: String get() = row.uuid
        var remark: String
            get() = row.mark
            set(value) { row.mark = value }
        /** Performance and commission were set (or the bill was marked done): it left the to-do list. */
        var processed: Boolean
            get() = row.seted
            set(value) { row.seted = value }
        /** The photo key of the bill; only the server keeps it, so it is sent by sync and not stored here. */
        var picture: String = ""
        val createdAt: Date get() = row.createAt
        val time: Date get() = row.createAt
        /** The card the bill spent (0: none). */
        val cardId: Int get() = row.memberCardId
        /** What the bill collected. */
        val amount: BigDecimal get() = row.payFees ?: BigDecimal.ZERO
        /** The part paid by card: a bill that spent a card was paid by it. */
        val cardAmount: BigDecimal get() = if (row.memberCardId > 0) amount else BigDecimal.ZERO
        val type: Int get() = row.sellTypeId
        val payType: Int get() = row.sellTypeId
        /** The buyer (0: walk-in). */
        val memberId: Int get() = row.buyerUid
        val isCanceled: Boolean get() = row.isDeleted
        /** The account that owes the bill: the arrears list groups a shop's bills by it. */
        fun shopId() = row.buyerUid
        /** What the bill still owes: the arrears lists show it. */
        fun amount(): BigDecimal = row.arrears ?: BigDecimal.ZERO

        /**
         * Sends the remark, photo and done mark to the server (PUT bill); done(true) once it took
         * them. The caller stores the bill then.
         */
        fun sync(done: (Boolean) -> Unit) {
            ApiClient.instance.put("bill", JSONObject().apply {
                put("bid", id)
                put("mark", remark)
                put("processed", processed)
                if (picture.isNotBlank()) put("attach_pic", picture)
            }) { code, _, _ -> done(code == 0) }
        }
    }

    operator fun get(bid: Int): Bill? = CApp.db.billDao()[bid]

    /** A kind of a shop's bills, as the cache screen counts them. */
    private fun kind(where: String) = Counter { Rows.count("select count(1) from Bill where sid=? and $where", it) }

    /** Recharges of stored-value cards (储值卡充值). */
    val recharges = kind("sell_type_id=4")
    /** Bills that spent a member card (paid by it, or used a counting or time card). */
    val consumptions = kind("member_card_id>0")
    /** Points redeemed (积分兑换) or recharged (积分充值). */
    val points = kind("sell_type_id in (10, 11)")

    /** Stores a bill locally (a new one is added). */
    fun put(bill: Bill) {
        val row = bill as BillSync.Bill
        if (CApp.db.billDao()[row.uuid] == null) CApp.db.billDao().insert(row) else CApp.db.billDao().update(row)
    }

    /** A shop's bills that still owe, the largest debt first. */
    fun list(sid: Int): List<Bill> =
        Rows.strings("select uuid from Bill where sid=? and arrears>0 order by arrears desc", sid)
            .mapNotNull { CApp.db.billDao()[it] }

    /** One person's bills in a shop since a time: the ones they took the money for (card bills spent no money). */
    fun collected(sid: Int, uid: Int, from: Date): List<Bill> = since(sid, uid, from).filter { it.cardId == 0 }

    /** The bills one person opened in a shop since a time. */
    fun opened(sid: Int, uid: Int, from: Date): List<Bill> = since(sid, uid, from)

    /** One person's bills in a shop since a time that spent a member card. */
    fun cardConsumed(sid: Int, uid: Int, from: Date): List<Bill> = since(sid, uid, from).filter { it.cardId > 0 }

    /** The bills one person opened in a shop since a time whose performance is not set yet, newest first. */
    fun unprocessed(sid: Int, uid: Int, from: Date): List<Bill> =
        CApp.db.billDao().findSettledBySidAndCreator(from, sid, uid, false)

    /** A shop's bills since a time whose performance was set, newest first. */
    fun processed(sid: Int, from: Date): List<Bill> =
        Rows.strings("select uuid from Bill where sid=? and seted=1 and create_at>? order by create_at desc", sid, from.time)
            .mapNotNull { CApp.db.billDao()[it] }

    private fun since(sid: Int, uid: Int, from: Date): List<Bill> =
        Rows.strings("select uuid from Bill where sid=? and creator_uid=? and create_at>? order by create_at desc",
            sid, uid, from.time).mapNotNull { CApp.db.billDao()[it] }
}
