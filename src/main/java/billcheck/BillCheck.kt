package billcheck

import com.dortabex.cashier.extension.DateSerializer
import kotlinx.serialization.SerialName
import java.util.Date

/**
 * What the takings checks (收款核对, 耗卡核对) hand to their bill lists: the cashier of a row, the
 * filter the bill list asks the server with, and the summary row (a pay type, or a card use) tapped.
 */
data class Cashier(val id: Int, val name: String) : java.io.Serializable

/**
 * One cashier's bills of one pay type (payTypeId) or card use (sellTypeId) between start and end,
 * sent as JSON to analysis/cashier/stocks and analysis/cashier/expend/debit_card/stocks.
 */
@kotlinx.serialization.Serializable
data class FilterParam(
    @SerialName("cashier_id") val cashierId: Int = 0,
    @SerialName("pay_type_id") val payTypeId: Int = 0,
    @SerialName("sell_type_id") val sellTypeId: Int = 0,
    @kotlinx.serialization.Serializable(with = DateSerializer::class) val start: Date = Date(),
    @kotlinx.serialization.Serializable(with = DateSerializer::class) val end: Date = Date()
) : java.io.Serializable {
    /** The day the bills were taken on. */
    val date: Date get() = start
}

/** A pay type's takings of one cashier: how much, in how many bills. */
data class PayTypeItem(val id: Int = 0, val name: String = "", val amount: Double = 0.0, val count: Int = 0) :
    java.io.Serializable

/**
 * A card use of one cashier: money spent from stored-value cards (isDebitCard), or uses of
 * counting/time cards and redeemed gifts (count).
 */
data class ExpendItem(
    val isDebitCard: Boolean = false,
    val sellTypeId: Int = 0,
    val name: String = "",
    val amount: Double = 0.0,
    val count: Int = 0
) : java.io.Serializable {
    /** Whether the use is an amount of money (stored-value cards), not a count. */
    val isAmount: Boolean get() = isDebitCard
    val type: Int get() = sellTypeId
}
