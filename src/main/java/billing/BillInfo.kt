package billing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The reply of GET bill/info: the bill's lines, how it was paid, who bought, who served, and
 * summary lines (key to text) shown at the bottom of BillDetailActivity.
 */
@Serializable
data class BillInfo(
    val items: List<Item> = listOf(),
    val payments: List<Payment> = listOf(),
    @SerialName("paid_amount") val paidAmount: Double = 0.0,
    @SerialName("guest_info") val guestInfo: Map<String, String> = mapOf(),
    val staff: List<String> = listOf(),
    val summary: Map<String, String> = mapOf()
) {
    @Serializable
    data class Item(
        val name: String = "",
        @SerialName("type_code") val typeCode: Int = 0,
        val price: Double = 0.0,
        val quantity: Int = 1
    )

    @Serializable
    data class Payment(
        val name: String = "",
        val amount: Double = 0.0
    )
}
