package db

import app.buy.bill.BuyItem
import java.math.BigDecimal

/**
 * A line an order books on a member's card (a recharge, a spend): the shop (OrderId), the card
 * (CardId, CardName), count, sell type (PayMode), amount (Balance), limit (RecordType), discount,
 * months (CanRefund) and the card's type, as a bill line.
 */
class AccountRecord(
    OrderId: Int, CardId: Int, CardName: String, Num: Int, PayMode: Int, Balance: BigDecimal,
    RecordType: Int, Discount: BigDecimal, CanRefund: Int, val Type: Int
) : BuyItem(OrderId, CardId, CardName, Num, PayMode, Balance, RecordType, Discount, CanRefund)
