package pb

import com.dortabex.cashier.R
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.MoneyFormat2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import rd.ApiJson
import rd.ApiRequest
import java.util.Date

/**
 * Profit-share (分账) orders of a mall goods: what a customer paid through WeChat Pay, and how the
 * payment was split between the shop's merchant account and the receivers (the customers who
 * shared the goods). Pages of 10 are loaded from a date cursor into details, newest first.
 */
object ProfitShareOrder {
    @Serializable
    class Payee(val name: String = "", val phone: String = "") {
        fun name() = name
        fun phone() = phone
    }

    @Serializable
    class Ticket(val id: String = "") {
        fun id() = id
    }

    /** One receiver of a share: a merchant account (MERCHANT_ID) or a person (PERSONAL_OPENID). */
    @Serializable
    class Receiver(
        val type: String = "",
        val account: String = "",
        val name: String = "",
        @SerialName("amount") val amountFen: Int = 0,
        @SerialName("result") val state: String = "",
        @SerialName("fail_reason") val failCode: String = "",
        @SerialName("detail_id") val detailNo: String = "",
        val description: String = "",
        @Serializable(with = DateSerializer::class) @SerialName("finish_time") val finishTime: Date = Date()
    ) {
        fun amountFen() = amountFen
        fun state() = state
        fun failCode() = failCode
        fun detailNo() = detailNo
        fun description() = description
        fun finishTime() = finishTime

        /** The shop's own merchant account (the one the payment went to, under appId) reads 本店. */
        fun displayName(appId: String): String = when {
            type == "MERCHANT_ID" && account == appId -> "本店"
            type == "MERCHANT_ID" -> "商户$account"
            else -> name.ifBlank { "微信用户" }
        }

        fun iconRes(): Int = if (type == "MERCHANT_ID") R.mipmap.menu_shop else R.mipmap.icon_user
    }

    @Serializable
    class Settlement(val status: String = "", val receivers: List<Receiver> = emptyList()) {
        fun status() = status
        fun receivers() = receivers
    }

    @Serializable
    class Order(
        @SerialName("order_no") val orderNo: String = "",
        @SerialName("app_id") val appId: String = "",
        @SerialName("amount") val amountYuan: Double = 0.0,
        @Serializable(with = DateSerializer::class) @SerialName("at") val date: Date = Date(),
        val payee: Payee = Payee(),
        val ticket: Ticket? = null,
        val settlement: Settlement = Settlement()
    ) {
        /** The buyer's name and the amount paid, as the record list shows them. */
        val name: String get() = payee.name
        val amount: String get() = MoneyFormat2.format(amountYuan)
        fun payee() = payee
        fun ticket() = ticket
        fun orderNo() = orderNo
        fun appId() = appId
        fun settlement() = settlement
    }

    val details: MutableList<Order> = mutableListOf()
    private var selected: Order? = null

    fun select(order: Order) {
        selected = order
    }

    fun current(): Order? = selected

    /** Loads the page of orders before date; done gets the page (added to details) or null on failure. */
    fun load(gid: String, date: Date, done: (List<Order>?) -> Unit) {
        ApiRequest("mall/goods/profit_share/logs").param("gid", gid).param("at", date.time.toString()).send { body ->
            val page = body?.let { runCatching { ApiJson.decode(ListSerializer(Order.serializer()), it) }.getOrNull() }
            if (page != null) details.addAll(page)
            done(page)
        }
    }
}
