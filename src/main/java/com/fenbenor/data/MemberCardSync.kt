/*
 * Keeps the local member-card table in step with the server and answers card queries for the
 * cashier screens. sync runs syncPockets, which takes the updateAt of the card getLastUpdated
 * returns for the shop, requests member_pockets changed since then, and passes the returned array
 * to syncArray. Each row is either deleted by mpid or copied field by field into a new or existing
 * MemberCard. MemberCard decides availability and expiry from its card kind, and MemberCardDao
 * declares the queries, plus wrappers that forward to them or to MemberData.
 */
package com.fenbenor.data

import com.dortabex.cashier.data.MemberData

import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object MemberCardSync: Syncable {
    /**
     * Returns the object itself, so callers using instance and callers using MemberCardSync reach
     * the same state.
     */
    val instance get() = this
    /**
     * Picks the DAO query that fits the category and passes cate.raw as the type id. Only
     * prerogative and time cards are filtered against the current date here. Any other category,
     * including IntegralCard, gives an empty list without touching the database.
     */
    fun getCardsByCate(sid: Int, cate: ShopCate): List<MemberCard> {
        return when (cate) {
            ShopCate.PrerogativeCard, ShopCate.TimeCard ->
                CApp.database.memberCardDao().getPrerogativeAndTimeCards(sid, cate.raw, Date())
            ShopCate.CashBackCard ->
                CApp.database.memberCardDao().getCashBackCards(sid, cate.raw)
            ShopCate.DiscountCard, ShopCate.SpecialPriceCard ->
                CApp.database.memberCardDao().getDiscountAndSpecialCards(sid, cate.raw)
            ShopCate.CountingCard ->
                CApp.database.memberCardDao().getCountingCardsByCate(sid, cate.raw)
            else -> emptyList()
        }
    }

    /**
     * Member pockets are the only thing this Syncable pulls.
     */
    override fun sync(sid: Int, completion: (code: Int, msg: String, count: Int) -> Unit) = syncPockets(sid, completion)

    fun syncPockets(sid: Int, completion: (Int, String, Int) -> Unit) {
        // The sync is incremental: only rows changed after this card's updateAt are requested, so
        // a wrong updateAt on a local row shifts the window for the whole shop.
        val mp = CApp.database.memberCardDao().getLastUpdated(sid)
        // 本地无记录时从最早时间开始同步
        val key = mp?.updateAt ?: Date(1000L)
        val params = mapOf("at" to toTimestamp(key), "sid" to sid.toString())
        // The completion runs inside the client callback, after syncArray has finished writing, so
        // callers see the count only once the rows are stored.
        ApiClient.instance.get("sync/member_pockets", params) { code, message, arr ->
            if (code == 0 && arr is JSONArray) {
                syncArray(arr)
                // The count is the number of rows received, including deletions, even if some of
                // them failed to apply.
                completion(code, message, arr.length())
            } else {
                // A non-zero code, or a payload that is not an array, reports zero rows and leaves
                // the table unchanged.
                completion(code, message, 0)
            }
        }
    }
    private fun syncArray(arr:JSONArray){
        // An exception in a row skips only that row: other rows are still written, and the error
        // is only printed.
        try {
            val dao = CApp.database.memberCardDao()
            val len: Int = arr.length()
            // An empty array runs no iterations and nothing is written.
            for (i in 0..len - 1) {
                try {
                    val mc = arr.getJSONObject(i)
                    // A missing delete_at and a JSON null both read as "null", so such rows are
                    // saved. Any other value, even an empty string, marks the row for deletion.
                    val delAt = mc.optString("delete_at", "null")
                    if (delAt != "null") {
                        // optInt gives 0 when mpid is missing, and removeCard ignores ids of 0 or
                        // below, so such a row deletes nothing.
                        val mpid = mc.optInt("mpid")
                        removeCard(dao, mpid)
                    } else {
                        saveCard(dao, mc)
                    }
                } catch (ex:Exception){
                    ex.printStackTrace()
                }
            }
        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Deleting an mpid that is not stored locally does nothing.
     */
    private fun removeCard(dao:MemberCardDao, mpid:Int){
        if (mpid > 0) {
            val old = dao.get(mpid)
            if (old != null) {
                dao.delete(old)
            }
        }
    }

    private fun saveCard(dao:MemberCardDao, mc:JSONObject){
        var isNew = false
        // getInt throws when a required field is absent, which skips this row.
        var mcard = dao.get(mc.getInt("mpid"))
        // Whether the row is inserted or updated depends only on whether this mpid is already
        // stored.
        if (mcard == null) {
            mcard = MemberCard()
            isNew = true
        }
        mcard.mpid = mc.getInt("mpid")
        mcard.sid = mc.getInt("sid")
        mcard.bid = mc.getInt("bid")
        mcard.uid = mc.getInt("uid")
        // The optInt fields fall back to 0 when absent, unlike the getInt fields above and
        // integral below, which are required.
        mcard.sellTypeId = mc.optInt("sell_type_id")
        mcard.frequency = mc.optInt("frequency")
        mcard.frequencyBalance = mc.optInt("frequency_balance")
        mcard.integral = mc.getInt("integral")
        mcard.cardName = mc.optString("card_name")
        // Going through toString keeps the short decimal form, e.g. 0.1 becomes 0.1 rather than
        // the binary expansion. A missing value gives NaN, which BigDecimal rejects, skipping the
        // row.
        mcard.moneyBalance = BigDecimal(mc.optDouble("money_balance").toString())
        mcard.discount = BigDecimal(mc.optDouble("discount").toString())
        // An unparsable or missing date becomes the current time. For expireAt this means the card
        // fails isAvailable straight away, because its expiry is no longer after now.
        mcard.updateAt = toIsoDate(mc.optString("update_at")) ?: Date()
        mcard.expireAt = toIsoDate(mc.optString("expire_at")) ?: Date()
        mcard.dcPayRange = mc.optString("dc_pay_range")
        if (isNew) {
            dao.insert(mcard)
        } else {
            dao.update(mcard)
        }
    }

    /**
     * Identity is the mpid alone, so two objects with the same mpid count as equal in sets and
     * maps whatever their other fields hold.
     */
    class MemberCard : MemberData.Card(), Serializable {
        /**主键*/
        var mpid: Int = 0
        /**门店id*/
        var sid: Int = 0
        var bid: Int = 0
        /**会员id*/
        var uid: Int = 0
        /**卡类型id*/
        var sellTypeId: Int = 0
        /**卡名*/
        var cardName: String = ""
        /**剩余余额*/
        var moneyBalance: BigDecimal? = BigDecimal.ZERO
        /**剩余次数*/
        var frequencyBalance: Int = 0
        var frequency: Int = 0
        var integral: Int = 0
        var discount: BigDecimal? = BigDecimal.ZERO
        var updateAt: Date = Date()
        /**过期时间*/
        var expireAt: Date = Date()
        var dcPayRange: String = "[]"
        override fun equals(other: Any?): Boolean {
            return other is MemberCard && other.mpid == this.mpid
        }
        override fun hashCode(): Int {
            return mpid
        }
        /**
         * Example: a counting card with frequencyBalance 3 and an expiry of yesterday gives false.
         * Integral cards ignore expiry. Every other kind needs a positive moneyBalance, and the !!
         * throws if moneyBalance is null.
         */
        fun isAvailable():Boolean{
            return when(this.sellTypeId){
                //计次
                ShopCate.CountingCard.raw -> this.frequencyBalance > 0 && this.expireAt.time > Date().time
                //期限卡
                ShopCate.TimeCard.raw -> this.expireAt.time > Date().time
                ShopCate.IntegralCard.raw -> this.integral > 0
                else -> this.moneyBalance!!.toDouble() > 0 && this.expireAt.time > Date().time
            }
        }
        /**
         * The comparison is strict, so a card whose expireAt equals the current millisecond is
         * neither expired here nor available in isAvailable. Integral cards never expire.
         */
        fun isExpired():Boolean{
            return when(this.sellTypeId){
                ShopCate.CountingCard.raw -> this.expireAt.time < Date().time
                ShopCate.TimeCard.raw -> this.expireAt.time < Date().time
                ShopCate.IntegralCard.raw -> false
                else -> this.expireAt.time < Date().time
            }
        }
    }

    /**
     * The Date defaults are evaluated at each call, so omitting the argument compares against the
     * time of that call.
     */
    abstract class MemberCardDao {
        /**剩余次数*/
        abstract fun getNumberCardBalanceBy(sid: Int, date: Date = Date()): Int
        abstract fun get(mpid: Int): MemberCard?
        abstract fun getLastUpdated(sid: Int): MemberCard?
        abstract fun getAllUnlimitedCards(sid: Int): List<MemberCard>
        /**查询剩余*/
        abstract fun getDebitCardBalanceBy(sid: Int, cateId: Int, date: Date = Date()): BigDecimal

        abstract fun getCardsByCateId(sid: Int, cateId: Int): List<MemberCard>


        abstract fun getTotalIntegral(sid: Int): Int
        /*会员卡*/
        abstract fun getMemberCard(sid: Int, date: Date = Date()): List<MemberCard>
        abstract fun getUnlimitedCard(sid: Int, date: Date = Date()): List<MemberCard>
        /*特权卡*/
        abstract fun getPrerogativeCardNumBy(sid: Int, date: Date = Date()): Int

        abstract fun getNumberCards(sid: Int): Int

        abstract fun getAllCards(sid: Int): List<MemberCard>

        abstract fun getPrerogativeAndTimeCards(sid: Int, stid:Int, date: Date): List<MemberCard>

        abstract fun getCashBackCards(sid: Int, stid:Int): List<MemberCard>

        abstract fun getCountingCardsByCate(sid: Int, stid:Int): List<MemberCard>
        abstract fun getDiscountCards(sid: Int) : List<MemberCard>
        abstract fun countCards(sid: Int): Int
        abstract fun getExpiredCards(sid: Int): List<MemberCard>
        abstract fun getValidCards(sid: Int):List<MemberCard>
        abstract fun getDiscountAndSpecialCards(sid: Int, stid:Int): List<MemberCard>
        abstract fun insert(mp: MemberCard)
        abstract fun delete(mp: MemberCard)

        /**
         * Updates a member card.
         */
        abstract fun update(mp: MemberCard)

        // Names the screens use for the queries above. Like the queries, these take a member uid.
        fun getCountingCards(uid: Int) = getCountingCardsByCate(uid, ShopCate.CountingCard.raw)
        fun listByCate(uid: Int, cateId: Int) = getCardsByCateId(uid, cateId)
        /**
         * This returns all cards for the id, not only counting cards.
         */
        fun listCountingCards(uid: Int) = getAllCards(uid)
        fun listTimeCards(uid: Int) = getAllUnlimitedCards(uid)
        fun listIntegralCards(uid: Int) = getCardsByCateId(uid, ShopCate.IntegralCard.raw)

        // The other version's balance lists: a shop's cards (MemberData, the card store), by kind.
        fun delete(card: MemberData.Card) = delete(card as MemberCard)
        fun countingCards(sid: Int) = MemberData.find(sid)
        fun cardsOfCategory(sid: Int, sellType: Int) = MemberData.ofType(sid, sellType)
        fun integralCards(sid: Int) = MemberData.points(sid)
        fun prerogativeCards(sid: Int) = MemberData.privileges(sid)
        fun timeCards(sid: Int) = MemberData.timeCards(sid)
        /**
         * Adds the points of each card returned by MemberData.points. A shop with no such cards
         * gives 0.
         */
        fun integralSummary(sid: Int) = MemberData.points(sid).sumOf { it.points }
        /** The shop's member cards, counted. */
        fun count(sid: Int) = MemberData.count(sid)
    }
}
