package db

import app.buy.bill.BuyItem
import com.dortabex.cashier.data.Commodities
import com.fenbenor.data.CommoditySync
import java.math.BigDecimal

/**
 * A line of the checkout's cart (the bill's items): a commodity picked from a list, or a card being
 * sold. Two lines are the same line when they are the same commodity (BuyItem's equality by snid).
 */
class CartItem : BuyItem {
    /** The cashier who put the line in the cart. */
    var operatorId = 0
    /** The shop the line is sold in. */
    var shopId = 0
    /** The number printed on the card being sold, if any. */
    var cardNo = ""
    /** The card types a card being sold may pay for, and the order it belongs to. */
    var typeCodes: List<Int> = listOf()
    var orderNo = ""

    constructor(commodity: Commodities.Commodity) : super(commodity as CommoditySync.Commodity)

    constructor(
        sid: Int, snid: Int, name: String, frequency: Int, sellTypeId: Int, unitPrice: BigDecimal,
        frequencyLimit: Int, discount: BigDecimal, months: Int, typeCodes: List<Int>, orderNo: String
    ) : super(sid, snid, name, frequency, sellTypeId, unitPrice, frequencyLimit, discount, months) {
        this.typeCodes = typeCodes
        this.orderNo = orderNo
        shopId = sid
    }
}
