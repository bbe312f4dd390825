/*
 * Enumerates the kinds of shop items and transactions, each bound to an integer code. fromValue
 * and fromId turn a code back into a constant, while code, id and title expose that code and a
 * Chinese label under other names.
 */
package com.dortabex.cashier.app.shop.model

enum class ShopCate(val raw: Int) {
    Project(0),//项目
    CountingCard(1),//次卡
    Product(2),//商品
    DiscountCard(3),//折扣储值卡
    CardRecharge(4),//储值卡充值
    /**
     * Code 5 is unused, so fromValue(5) returns null.
     */
    UseCountingCard(6),//划次卡
    TimeCard(7),//时段卡
    UseTimeCard(8),//划时段卡
    IntegralCard(9),//积分卡
    Redeem(10),//积分兑换
    IntegralRecharge(11),//积分充值
    SpecialPriceCard(12),//会员价储值卡
    CashBackCard(13),//返额储值卡
    Surcharge(14),//附加费
    PrerogativeCard(15),//折扣特权卡
    Repayment(16),//还款

    ;

    companion object {
        /**
         * Scans all constants for a matching raw code; an unknown code such as 17 returns null
         * instead of throwing.
         */
        fun fromValue(value: Int): ShopCate? {
            return ShopCate.values().firstOrNull { it.raw == value }
        }
        fun fromId(id: Int) = fromValue(id)
    }

    val code get() = raw
    val id get() = raw
    val title get() = displayName

    val displayName: String
        get() {
            // The map is rebuilt on every read and keyed by raw; a code with no entry yields an
            // empty label.
            return mapOf(
                0 to "项目",
                1 to "次卡",
                2 to "商品",
                3 to "折扣储值卡",
                4 to "储值卡充值",
                6 to "划次卡",
                7 to "时段卡",
                8 to "划时段卡",
                9 to "积分卡",
                10 to "积分兑换",
                11 to "积分充值",
                12 to "会员价储值卡",
                13 to "返额储值卡",
                14 to "附加费",
                15 to "折扣特权卡",
                16 to "还款"
            )[this.raw] ?: ""
        }

    /** 是否为折扣卡类型（折扣储值卡/会员价储值卡/返额储值卡/折扣特权卡） */
    val isDiscountCardType: Boolean
        get() = this == DiscountCard || this == SpecialPriceCard
            || this == CashBackCard || this == PrerogativeCard
}
