package billing

import kotlinx.serialization.SerialName
import java.io.Serializable

/**
 * One bill in a bill list, handed to BillDetailActivity as the "item" extra: bid is the bill's
 * open id (open_bid), title its date text, amount what was paid, cardAmount the part paid by card,
 * checked whether it has been checked (核对). The bill lists of the takings checks read it from the
 * server's JSON.
 */
@kotlinx.serialization.Serializable
data class BillListItem(
    val id: Int,
    val bid: String,
    val title: String,
    @SerialName("user_name") val userName: String,
    val avatar: String = "",
    val amount: Double,
    @SerialName("card_amount") val cardAmount: Double = 0.0,
    var checked: Boolean
) : Serializable
