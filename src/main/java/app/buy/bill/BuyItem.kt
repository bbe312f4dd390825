/*
 * Describes one line of a checkout: which commodity it is, how many are bought, and its price,
 * discount, frequency, months and integral. Items can be built empty, from a synced Commodity, or
 * from explicit fields. Bill.toJson serialises all fields except expireAt. Equality and hashing
 * use snid alone, so two lines for the same commodity count as one item in list lookups.
 */
package app.buy.bill

import com.fenbenor.data.CommoditySync
import java.math.BigDecimal
import java.util.Date

/**
 * The primary constructor defaults to one unit; every secondary constructor delegates here, so
 * each of them starts at amount 1.
 */
open class BuyItem(var amount: Int = 1) {
    var sid = 0
    var snid = 0
    var commodity = ""
    var frequency = 0
    var sellTypeId = 0
    var unitPrice = BigDecimal.ZERO
    var frequencyLimit = 0
    var discount = BigDecimal.ZERO
    var months = 0
    var expireAt = Date()
    var integral = 0

    /**
     * snid takes the commodity's sid and sid takes shopSid. A null discount becomes zero, while
     * frequencyLimit and integral stay 0 and expireAt is the creation time.
     */
    constructor(commodity: CommoditySync.Commodity) : this() {
        this.sid = commodity.shopSid
        this.snid = commodity.sid
        this.commodity = commodity.commodity
        this.frequency = commodity.frequency
        this.sellTypeId = commodity.sellTypeId
        this.unitPrice = commodity.price
        this.discount = commodity.discount ?: BigDecimal.ZERO
        this.months = commodity.months
    }

    /**
     * Differs from the next constructor only in setting expireAt instead of integral.
     */
    constructor(sid: Int, snid: Int, commodity: String, frequency: Int, sellTypeId: Int, unit_price: BigDecimal, frequencyLimit: Int, discount: BigDecimal, months: Int, expireAt: Date = Date()) : this() {
        this.sid = sid
        this.snid = snid
        this.commodity = commodity
        this.frequency = frequency
        this.sellTypeId = sellTypeId
        this.unitPrice = unit_price
        this.frequencyLimit = frequencyLimit
        this.discount = discount
        this.months = months
        this.expireAt = expireAt
    }

    /**
     * expireAt is left at the construction time.
     */
    constructor(sid: Int, snid: Int, commodity: String, frequency: Int, sellTypeId: Int, unit_price: BigDecimal, frequencyLimit: Int, discount: BigDecimal, months: Int, integral: Int) : this() {
        this.sid = sid
        this.snid = snid
        this.commodity = commodity
        this.frequency = frequency
        this.sellTypeId = sellTypeId
        this.unitPrice = unit_price
        this.frequencyLimit = frequencyLimit
        this.discount = discount
        this.months = months
        this.integral = integral
    }

    /**
     * Amount, price and discount are ignored, so items that differ only in those fields are still
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && (other as BuyItem).snid === this.snid
    }

    override fun hashCode(): Int {
        return this.snid.hashCode()
    }

    override fun toString(): String {
        return "BuyItem(amount=$amount)"
    }
}
