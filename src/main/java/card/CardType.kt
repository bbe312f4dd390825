package card

import com.dortabex.cashier.R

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
    Redeem(10, R.mipmap.type_product),
    SpecialPriceCard(12, R.mipmap.type_member_card),
    CashBackCard(13, R.mipmap.type_member_card),
    Surcharge(14, R.mipmap.type_surcharge),
    PrerogativeCard(15, R.mipmap.type_member_card),
    Repayment(16, R.mipmap.type_member_card);

    companion object {
        fun fromCode(code: Int): CardType? = values().firstOrNull { it.code == code }
    }
}
