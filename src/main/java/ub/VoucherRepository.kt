package ub

import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.MoneyFormat2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import model.DraftExtra
import rd.ApiJson
import rd.ApiRequest
import session.AppSession
import java.util.Date

/**
 * The shop's cash vouchers (现金券) on the server: a voucher is sold with a goods or service (target)
 * at a price and takes amount off it, valid for some months after it is given out. Issued vouchers
 * (a customer's copy) have an expiry date and, once used, a write-off time.
 */
object VoucherRepository {
    @Serializable
    class Voucher(
        val id: Int = 0,
        val sid: Int = 0,
        val target: String = "",
        val price: Double = 0.0,
        val amount: Double = 0.0,
        val months: Int = 0,
        val note: String = "",
        val extra: DraftExtra = DraftExtra(),
        @Serializable(with = DateSerializer::class) @SerialName("expire_at") val expireDate: Date = Date(0),
        @Serializable(with = DateSerializer::class) @SerialName("write_off_at") var writeOffTime: Date? = null
    ) {
        /** The goods or service the voucher is for. */
        val code: String get() = target
        fun id() = id
        fun name() = target
        fun faceValue() = amount
        fun minSpend() = price
        fun validMonths() = months
        fun detail(): DraftExtra = extra
    }

    /** A voucher being made on the create screen. */
    @Serializable
    class Draft(
        var id: Int,
        var sid: Int,
        var target: String,
        var price: Double,
        var discount: Double,
        @SerialName("months") var validMonths: Int,
        var note: String,
        var extra: DraftExtra
    )

    private var vouchers: List<Voucher> = emptyList()
    private var selected: Voucher? = null

    fun list(): List<Voucher> = vouchers

    /** The voucher a detail screen shows. */
    fun current(): Voucher? = selected

    fun select(voucher: Voucher?) {
        selected = voucher
    }

    fun load(done: (Boolean) -> Unit) {
        ApiRequest("mall/vouchers").param("sid", AppSession.current().shop.id.toString()).send { body ->
            val list = body?.let { runCatching { ApiJson.decode(ListSerializer(Voucher.serializer()), it) }.getOrNull() }
            if (list != null) vouchers = list
            done(list != null)
        }
    }

    fun submit(draft: Draft, done: (Boolean) -> Unit) {
        draft.sid = AppSession.current().shop.id
        // The card texts the customer sees are made from the form's values.
        draft.extra = DraftExtra(
            "${MoneyFormat2.formatPlain(draft.discount)}元现金券",
            "购${draft.target}可用",
            draft.target,
            "售价${MoneyFormat2.formatPlain(draft.price)}元，${draft.validMonths}个月内到店有效"
        )
        ApiRequest("mall/voucher").post(ApiJson.encode(Draft.serializer(), draft)) { body ->
            done(body != null)
        }
    }

    fun delete(voucher: Voucher, done: (Boolean) -> Unit) {
        ApiRequest("mall/voucher").param("id", voucher.id.toString()).delete { body ->
            if (body != null) {
                vouchers = vouchers.filter { it.id != voucher.id }
                if (selected?.id == voucher.id) selected = null
            }
            done(body != null)
        }
    }

    /** Keeps a voucher's changed copy (e.g. its write-off time) in place of the old one. */
    fun update(voucher: Voucher) {
        vouchers = vouchers.map { if (it.id == voucher.id) voucher else it }
        if (selected?.id == voucher.id) selected = voucher
    }
}
