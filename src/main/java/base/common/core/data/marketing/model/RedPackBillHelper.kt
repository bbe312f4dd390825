package base.common.core.data.marketing.model

import com.dortabex.cashier.extension.DateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.util.Date

/**
 * Red-pack group (分润) sales: a customer bought through a shared campaign page, and the customer
 * who shared it (the recipient) got a red pack, sent by WeChat as a red pack (wxConfirmNo) or paid
 * into the recipient's WeChat change (translateNo, wxConfirmNo2).
 */
object RedPackBillHelper {
    @Serializable
    class Person(
        val id: String = "",
        val code: String = "",
        val name: String = "",
        val phone: String = "",
        val avatar: String = ""
    ) : java.io.Serializable

    @Serializable
    class RedPackBill(
        val customer: Person = Person(),
        @SerialName("ticket_id") val ticketId: String? = null,
        val amount: Double = 0.0,
        @SerialName("red_pack_amount") val redPackAmount: Double = 0.0,
        @SerialName("bill_no") val billNo: String = "",
        @Serializable(with = DateSerializer::class) val time: Date = Date(),
        val recipient: Person? = null,
        @SerialName("wx_confirm_no") val wxConfirmNo: String? = null,
        @SerialName("mch_bill_no") val mchBillNo: String = "",
        @SerialName("translate_no") val translateNo: String? = null,
        @SerialName("wx_confirm_no2") val wxConfirmNo2: String? = null
    ) : java.io.Serializable
}
