package ic

import java.io.Serializable
import java.util.Date

/**
 * One profit-share order of a marketing campaign: the customer who bought, the sharer (the
 * customer's referrer) who receives the share, and the payout made to the sharer.
 */
class ProfitSharing(
    val customer: Person = Person(),
    val billNo: String? = null,
    val tradeNo: String = "",
    val sharer: Person = Person(),
    val paymentNo: String? = null,
    val paymentTime: Date = Date(),
    val paymentAmount: Double = 0.0,
    val failReason: String? = null
) : Serializable {
    class Person(val name: String = "", val phone: String = "", val avatar: String = "") : Serializable
}
