package card

import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate

/**
 * The sell types a bill line can have (the codes of ShopCate), with the icon a bill detail shows
 * for each.
 */
enum class CardType(val code: Int, val iconRes: Int) {
    Project(0, R.mipmap.type_project),
    CountingCard(1, R.mipmap.type_number_card),
    Product(2, R.mipmap.type_product),
    DiscountCard(3, R.mipmap.type_member_card),
    CardRecharge(4, R.mipmap.type_member_card),
    UseCountingCard(6, R.mipmap.type_number_card),
    TimeCard(7, R.mipmap.type_unlimit_card),
    UseTimeCard(8, R.mipmap.type_unlimit_card),
    IntegralCard(9, R.mipmap.type_member_card),
    Redeem(10, R.mipmap.type_product),
    SpecialPriceCard(12, R.mipmap.type_member_card),
    CashBackCard(13, R.mipmap.type_member_card),
    Surcharge(14, R.mipmap.type_surcharge),
    PrerogativeCard(15, R.mipmap.type_member_card),
    Repayment(16, R.mipmap.type_member_card);

    // The same code and name under the spellings the other-version screens read.
    fun code(): Int = code
    val id: Int get() = code
    fun id(): Int = code
    val value: Int get() = code
    val raw: Int get() = code
    /** The sell type's name, as the shop's categories (ShopCate) name it: 项目, 次卡, 折扣储值卡 ... */
    val label: String get() = ShopCate.fromValue(code)?.displayName ?: name
    fun label(): String = label
    val title: String get() = label
    fun title(): String = label
    val displayName: String get() = label

    companion object {
        fun fromCode(code: Int): CardType? = values().firstOrNull { it.code == code }

        /** The card type a recharge line is booked under when the card gives none: the stored-value card. */
        fun defaultOrderType(): Int = DiscountCard.code
    }
}
