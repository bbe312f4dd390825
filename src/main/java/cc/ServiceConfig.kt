package cc

import card.CardType
import card.CardTypeChecker
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.data.Commodities
import com.dortabex.cashier.data.CommodityData
import com.dortabex.cashier.data.MemberData
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.CommoditySync.Commodity
import com.fenbenor.data.MemberCardSync.MemberCard
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.fmt
import com.fenbenor.extension.toISOString
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * A stored-value card being set up ("svc" extra of the card screens): a card template (a commodity
 * of sell type 3/12/15), a member's card (a member pocket), or a new card not yet sold. Besides its
 * name, price, gift and validity it holds the card's pay range as the app keeps it in dc_pay_range:
 * {"<snid>": [value, kind]} for every commodity the card may pay for, kind 1 a discount in tenths
 * (8.5 = 八五折), kind 0 a member price in yuan, value 0 the commodity's own price (PrepaidCard reads
 * the same JSON). The allowed card types (项目, 次卡, 时段卡, 商品) are the types of the commodities in
 * that range; a card with no range pays for every type.
 */
class ServiceConfig : Serializable {
    var type: CardType
    var name: String = ""
    /** Opening amount or sale price. */
    var price: Double = 0.0
    /** Amount given on top of the price (赠送金额). */
    var gift: Double = 0.0
    /** Months the card stays valid after it is sold. */
    var months: Int = 12
    var balance: BigDecimal = BigDecimal.ZERO
    var expiry: Date = Date()
    /** Share of a bill the card may pay, in percent. */
    var limitPercent: Int = 100
    /** The template (commodity snid) the card was made from, 0 for an ad-hoc card. */
    var code: Int = 0
    var cardNo: String = ""
    /** The member pocket this card is (0 for a template or a card not sold yet). */
    var mpid: Int = 0
    var types: MutableList<CardType> = mutableListOf(CardType.Project, CardType.Product)
    private var limits = LinkedHashMap<Int, DoubleArray>()
    @Transient private var state: String? = null
    /** A new card type of the price list (SVCAdd's "svc"): save() adds it as a commodity. */
    var newTemplate = false

    constructor(type: CardType) {
        this.type = type
        name = type.label
        if (type == CardType.DiscountCard || type == CardType.PrerogativeCard || type == CardType.SpecialPriceCard) {
            types = allTypes.filter { CardTypeChecker.isAvailable(it) }.toMutableList()
        }
    }

    /** A member's card, as the card sync keeps it. */
    constructor(memberCard: MemberData.Card) {
        val card = memberCard as MemberCard
        type = CardType.fromCode(card.sellTypeId) ?: CardType.DiscountCard
        name = card.cardName
        mpid = card.mpid
        balance = card.moneyBalance ?: BigDecimal.ZERO
        price = balance.toDouble()
        expiry = card.expireAt
        limitPercent = card.discount?.toInt()?.takeIf { it in 1..100 } ?: 100
        loadRange(card.dcPayRange)
    }

    /** A card template of the price list. */
    constructor(record: CommodityData.CardRecord) {
        val template = record as Commodity
        type = CardType.fromCode(template.sellTypeId) ?: CardType.DiscountCard
        name = template.commodity
        code = template.sid
        price = template.price.toDouble()
        months = template.months
        loadRange(template.dcPayRange)
    }

    private fun loadRange(json: String) {
        val range = runCatching { JSONObject(json) }.getOrNull()
        limits.clear()
        range?.keys()?.forEach { key ->
            val arr = range.optJSONArray(key) ?: return@forEach
            val snid = key.toIntOrNull() ?: return@forEach
            limits[snid] = doubleArrayOf(arr.optDouble(0, 0.0), arr.optDouble(1, kind.toDouble()))
        }
        val codes = limits.keys.mapNotNull { CApp.database.commodityDao()[it]?.sellTypeId }.distinct()
        types = if (codes.isEmpty()) allTypes.toMutableList() else allTypes.filter { codes.contains(it.code) }.toMutableList()
    }

    /** Discount and prerogative cards take a discount per commodity; member-price cards a price. */
    private val kind: Int get() = if (type == CardType.SpecialPriceCard) 0 else 1

    fun name() = name
    fun cardName() = name
    fun title() = name
    fun type() = type
    fun cardType() = type
    fun typeCode() = type.code
    val typeCodes: List<Int> get() = types.map { it.code }
    fun cardTypes(): MutableList<CardType> = types
    fun setCardTypes(list: Collection<CardType>) {
        types = list.toMutableList()
    }
    fun schemes(): List<CardType> = types.toList()
    fun setSchemes(list: List<CardType>) = setCardTypes(list)
    fun isDiscountMode() = kind == 1

    // The money and validity fields under the names the card-type screens (SVCAdd, SVCEdit) use.
    var amount: Double get() = price; set(value) { price = value }
    var bonus: Double get() = gift; set(value) { gift = value }
    fun amount() = price
    fun gift() = gift
    @JvmName("putAmount") fun setAmount(value: Double) { price = value }
    @JvmName("putGift") fun setGift(value: Double) { gift = value }
    fun validMonths() = months
    fun setValidMonths(value: Int) {
        months = value
    }
    /** The allowed card types and the per-commodity values, as MSVCEdit takes them back from DebitCardSetLimit. */
    var cardTypes: MutableList<CardType>
        get() = types
        set(value) {
            types = value
        }
    var extras: Map<Int, DoubleArray>
        get() = discounts()
        set(value) = restoreDiscounts(value)

    /**
     * Sets the card's price for one commodity: a discount for discount cards (85 or 8.5 both mean
     * 八五折), a member price in yuan for member-price cards.
     */
    fun setLimit(card: Commodities.Commodity, value: Double) {
        limits[(card as Commodity).sid] = doubleArrayOf(if (kind == 1) tenths(value) else value, kind.toDouble())
    }

    fun removeLimit(card: Commodities.Commodity) {
        limits.remove((card as Commodity).sid)
    }

    fun setDiscount(card: Commodities.Commodity, percent: Double) = setLimit(card, percent)
    fun removeDiscount(card: Commodities.Commodity) = removeLimit(card)

    /** What the card charges for the commodity, as a list shows it: 8.5折, ￥35.00, 无折扣 or 原价. */
    fun limitText(card: Commodities.Commodity): String {
        val limit = limits[(card as Commodity).sid]
        if (limit == null || limit[0] <= 0.0) return if (kind == 1) "无折扣" else "原价"
        return if (limit[1] == 1.0) BigDecimal(limit[0].toString()).stripTrailingZeros().toPlainString() + "折"
        else "￥" + BigDecimal(limit[0].toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
    }

    fun valueText(card: Commodities.Commodity) = limitText(card)
    fun valueLabel(card: Commodities.Commodity) = limitText(card)
    fun setValue(card: Commodities.Commodity, value: Double) = setLimit(card, value)
    fun removeValue(card: Commodities.Commodity) = removeLimit(card)

    /** A copy of the per-commodity values, to put back with restoreDiscounts when a save fails. */
    fun discounts(): Map<Int, DoubleArray> = limits.mapValues { it.value.copyOf() }

    fun restoreDiscounts(backup: Map<Int, DoubleArray>) {
        limits = LinkedHashMap(backup)
    }

    /** Forgets the outcome of an earlier save attempt before the card is checked again. */
    fun clearState() {
        state = null
    }

    /**
     * The pay range as dc_pay_range: every commodity of the shop's allowed types, with the value set
     * for it (0 = its own price).
     */
    fun payRange(): JSONObject {
        val sid = ShopRepository.activeShop?.sid ?: 0
        val range = JSONObject()
        for (t in types) {
            for (c in CApp.database.commodityDao().findBySidSellTypeAndName(sid, t.code, "")) {
                val v = limits[c.sid] ?: doubleArrayOf(0.0, kind.toDouble())
                range.put(c.sid.toString(), JSONArray().put(v[0]).put(v[1]))
            }
        }
        return range
    }

    /**
     * Stores the card's pay range where the card lives: PUT member_pocket for a member's card, PUT
     * commodity for a template, and the local row once the server took it. A card not sold yet
     * keeps its settings in this object only (they go with it to the checkout), unless it is a new
     * card type (newTemplate): that is POSTed as a commodity. then (or onResult of the returned Saving)
     * tells success; a template's local row is synced from the server first.
     */
    fun save(then: (Boolean) -> Unit = {}): Saving {
        val saving = Saving()
        val done = { ok: Boolean ->
            if (ok && mpid == 0) CommoditySync.sync(ShopRepository.activeShop?.sid ?: 0) { _, _, _ -> then(ok); saving.finish(ok) }
            else { then(ok); saving.finish(ok) }
        }
        val sid = ShopRepository.activeShop?.sid ?: 0
        val range = payRange().toString()
        when {
            mpid > 0 -> ApiClient.put("member_pocket", JSONObject(mapOf(
                "mpid" to mpid, "sid" to sid, "card_name" to name, "sell_type_id" to type.code, "dc_pay_range" to range,
                "expire_at" to expiry.fmt(), "discount" to limitPercent
            ))) { status, info, _ ->
                state = info
                if (status == 0) CApp.database.memberCardDao().get(mpid)?.let {
                    it.dcPayRange = range
                    it.cardName = name
                    it.expireAt = expiry
                    it.discount = BigDecimal(limitPercent)
                    CApp.database.memberCardDao().update(it)
                }
                done(status == 0)
            }
            code > 0 -> ApiClient.put("commodity", JSONObject(mapOf(
                "snid" to code, "sid" to sid, "commodity" to name, "sell_type_id" to type.code,
                "unit_price" to price, "months" to months, "dc_pay_range" to range
            ))) { status, info, _ ->
                state = info
                if (status == 0) CApp.database.commodityDao()[code]?.let {
                    it.dcPayRange = range
                    CApp.database.commodityDao().update(it)
                }
                done(status == 0)
            }
            newTemplate -> ApiClient.post("commodity", JSONObject(mapOf(
                "sid" to sid, "commodity" to name, "sell_type_id" to type.code,
                "unit_price" to price, "months" to months, "dc_pay_range" to range
            ))) { status, info, data ->
                state = info
                if (status == 0) {
                    code = (data as? JSONObject)?.optInt("snid") ?: 0
                    newTemplate = false
                }
                done(status == 0)
            }
            else -> then(true).also { saving.finish(true) }
        }
        return saving
    }

    /** A save under way: onResult gets its outcome, at once when it is already known. */
    class Saving {
        private var outcome: Boolean? = null
        private var then: ((Boolean) -> Unit)? = null
        fun onResult(done: (Boolean) -> Unit) {
            outcome?.let(done) ?: run { then = done }
        }
        fun finish(ok: Boolean) {
            outcome = ok
            then?.invoke(ok)
        }
    }

    /** The save of a card type of the price list, as SVCEdit calls it: saveRequest(record).submit(record) { ok -> }. */
    fun saveRequest(record: CommodityData.CardRecord): ServiceConfig {
        code = record.id()
        return this
    }

    fun submit(record: CommodityData.CardRecord, done: (Boolean) -> Unit) {
        code = record.id()
        save(done)
    }

    /** The save of a member's card, as MSVCEdit calls it: prepareSave(session, card).save(card) { ok -> }. */
    fun prepareSave(session: Any?, card: MemberData.Card) = reconnectStatus(session, card)
    fun save(card: MemberData.Card, done: (Boolean) -> Unit) = submit(card, done)

    /** The save of a member's card, as DCBuy calls it: reconnectStatus(session, card).submit(card) { ok -> }. */
    fun reconnectStatus(session: Any?, card: MemberData.Card): ServiceConfig {
        mpid = card.id
        return this
    }

    fun submit(card: MemberData.Card, done: (Boolean) -> Unit) {
        mpid = card.id
        save { ok ->
            if (ok) (card as MemberCard).dcPayRange = payRange().toString()
            done(ok)
        }
    }

    companion object {
        private const val serialVersionUID = 1L
        /** The sell types a stored-value card may pay for. */
        val allTypes = listOf(CardType.Project, CardType.CountingCard, CardType.TimeCard, CardType.Product)

        /** 85 and 8.5 both mean 八五折; 0 and 100 mean no discount (10). */
        fun tenths(d: Double): Double = when {
            d <= 0.0 || d >= 100.0 -> 10.0
            d < 1 -> d * 10
            d > 10 -> d / 10
            else -> d
        }
    }

    /**
     * A member's card balance as ImportMemberBalanceActivity imports it: POSTed to member_pocket as a new card of the
     * member (accountInfo, a uid) in the shop (shopId), of sell type cardType, with the money and count left on it,
     * valid validityMonths from the day it was opened and usable for the commodities in payRange (all when empty).
     */
    class MemberConfig(
        var name: String, var unitPrice: Double, var balance: Double, var openedAt: Date, var validityMonths: Int,
        var remainingCount: Int, var cardType: Int, var accountInfo: Int, var shopId: Int, var bid: Int,
        var remark: String, var payRange: ArrayList<Int>
    ) {
        fun expiry(): Date = Calendar.getInstance().apply { time = openedAt; add(Calendar.MONTH, validityMonths) }.time

        companion object {
            /** Writes it as the server's member card fields. */
            fun serializer(): SerializationStrategy<MemberConfig> = object : SerializationStrategy<MemberConfig> {
                override val descriptor = JsonObject.serializer().descriptor
                override fun serialize(encoder: Encoder, value: MemberConfig) = encoder.encodeSerializableValue(JsonObject.serializer(), buildJsonObject {
                    put("card_name", value.name); put("unit_price", value.unitPrice); put("money_balance", value.balance)
                    put("expire_at", value.expiry().toISOString()); put("frequency", value.remainingCount)
                    put("frequency_balance", value.remainingCount); put("sell_type_id", value.cardType); put("uid", value.accountInfo)
                    put("sid", value.shopId); put("bid", value.bid); put("remark", value.remark)
                    put("dc_pay_range", if (value.payRange.isEmpty()) JSONArray().toString() else JSONObject().also { range ->
                        val kind = if (CardType.fromCode(value.cardType) == CardType.SpecialPriceCard) 0 else 1
                        value.payRange.forEach { range.put(it.toString(), JSONArray().put(0.0).put(kind)) }
                    }.toString())
                })
            }
        }
    }
}
