package order

import app.buy.bill.BuyItem
import java.math.BigDecimal

/**
 * A line of an order spending or recharging a member's card: (shop, card mpid, card name, count,
 * sell type, amount, limit, discount, months, card type), a bill line as BuyItem has it; cardType
 * is the type of the card the line is booked on.
 */
class OrderItem(
    sid: Int, mpid: Int, name: String, frequency: Int, sellTypeId: Int, amount: BigDecimal,
    frequencyLimit: Int, discount: BigDecimal, months: Int, val cardType: Int
) : BuyItem(sid, mpid, name, frequency, sellTypeId, amount, frequencyLimit, discount, months)
