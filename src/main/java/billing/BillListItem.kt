package billing

import java.io.Serializable

/**
 * One bill in a bill list, handed to BillDetailActivity as the "item" extra: bid is the bill's
 * open id (open_bid), title its date text, amount what was paid, cardAmount the part paid by card,
 * checked whether it has been checked (核对).
 */
data class BillListItem(
    val id: Int,
    val bid: String,
    val title: String,
    val userName: String,
    val avatar: String,
    val amount: Double,
    val cardAmount: Double,
    var checked: Boolean
) : Serializable
