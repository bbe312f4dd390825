package db

import app.buy.bill.BuyItem
import java.math.BigDecimal

/**
 * A counting or time card made up at the counter (not from the price list), put in the cart as one
 * line: its name, price, number of uses and validity become the line's commodity, unit price,
 * frequency and months, its type the line's sell type.
 */
class CardDraft(type: Int) : BuyItem() {
    init {
        sellTypeId = type
    }

    var name: String
        get() = commodity
        set(value) {
            commodity = value
        }
    var price: BigDecimal
        get() = unitPrice
        set(value) {
            unitPrice = value
        }
    var count: Int
        get() = frequency
        set(value) {
            frequency = value
        }
    var validMonths: Int
        get() = months
        set(value) {
            months = value
        }
    var type: Int
        get() = sellTypeId
        set(value) {
            sellTypeId = value
        }
    /** The cashier who made the card. */
    var ownerId = 0
}
