package com.dortabex.cashier.data

import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync.MemberCard
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * The other version's member cards. They are the rows of the local MemberPocket table
 * (MemberCardSync.MemberCard extends Card), so a Card read here is the card the sync keeps and
 * the screens can hand it to the card DAO as it is. The object itself is the card store the other
 * version reaches as CApp.cardStore().
 */
object MemberData {
    /**
     * One member card as the other version's screens read it.
     */
    abstract class Card : Serializable {
        private val row get() = this as MemberCard

        val id: Int get() = row.mpid
        fun id() = id
        /** The card's kind (its sell type code). */
        fun type() = row.sellTypeId
        val title: String get() = row.cardName
        val name: String get() = row.cardName
        fun name() = row.cardName
        /** The account (member uid) holding the card: the balance lists group the shop's cards by it. */
        val shopId: Int get() = row.uid
        val balance: BigDecimal get() = row.moneyBalance ?: BigDecimal.ZERO
        fun balance() = balance
        /** Uses left on a counting card. */
        val remaining: Int get() = row.frequencyBalance
        /** The number of uses the card was sold with (a "10次卡" has count 10). */
        val count: Int get() = row.frequency
        /** What is left to use, as the balance totals count it: the remaining uses. */
        fun count() = remaining
        val points: Int get() = row.integral
        fun points() = points
        val expireDate: Date get() = row.expireAt

        /**
         * The sell types this card may pay for: those of the commodities in its pay range
         * (dc_pay_range, keyed by snid). A card with no range pays for every type.
         */
        fun typeCodes(): List<Int> {
            val snids = runCatching { JSONObject(row.dcPayRange).keys().asSequence().toList() }
                .getOrDefault(emptyList())
            if (snids.isEmpty()) return ShopCate.values().map { it.raw }
            return snids.mapNotNull { it.toIntOrNull()?.let { snid -> CApp.db.commodityDao()[snid]?.sellTypeId } }
                .distinct()
        }

        /** Where the card came from: 0 sold in the shop; online-activity cards (1) are not kept locally. */
        fun source() = 0
    }

    /** How many member cards (pockets) a shop's members hold. */
    fun count(sid: Int): Int = Rows.count("select count(1) from MemberPocket where sid=?", sid)

    /** The items the shop's cards may pay for (the entries of each card's pay range). */
    val items = Counter { sid ->
        Rows.strings("select dc_pay_range from MemberPocket where sid=?", sid).sumOf { range ->
            when (val value = runCatching { JSONTokener(range).nextValue() }.getOrNull()) {
                is JSONObject -> value.length()
                is JSONArray -> value.length()
                else -> 0
            }
        }
    }
    /** The shop's cards that hold a stored-value balance. */
    val balances = Counter { sid -> Rows.count("select count(1) from MemberPocket where sid=? and money_balance>0", sid) }

    /** One member's cards, mpid order. */
    fun ofMember(uid: Int): List<Card> =
        Rows.ints("select mpid from MemberPocket where uid=? order by mpid", uid).mapNotNull { get(it) }

    /** One card by its mpid. */
    fun get(mpid: Int): Card? = CApp.db.memberCardDao().get(mpid)

    /** A shop's cards of one sell type, mpid order. */
    fun cards(sid: Int, sellType: Int): List<Card> =
        Rows.ints("select mpid from MemberPocket where sid=? and sell_type_id=? order by mpid", sid, sellType)
            .mapNotNull { CApp.db.memberCardDao().get(it) }

    /** Counting cards with uses left and not expired. */
    fun find(sid: Int): List<Card> =
        cards(sid, ShopCate.CountingCard.raw).filter { it.remaining > 0 && it.expireDate.after(Date()) }

    /** Time cards not expired yet. */
    fun timeCards(sid: Int): List<Card> = cards(sid, ShopCate.TimeCard.raw).filter { it.expireDate.after(Date()) }

    /** Stored-value cards of one type with money left, not expired. */
    fun ofType(sid: Int, sellType: Int): List<Card> =
        cards(sid, sellType).filter { it.balance > BigDecimal.ZERO && it.expireDate.after(Date()) }

    /** Discount prerogative cards not expired yet. */
    fun privileges(sid: Int): List<Card> = cards(sid, ShopCate.PrerogativeCard.raw).filter { it.expireDate.after(Date()) }

    /** Members' points: the integral cards holding points. */
    fun points(sid: Int): List<Card> = cards(sid, ShopCate.IntegralCard.raw).filter { it.points > 0 }
}
