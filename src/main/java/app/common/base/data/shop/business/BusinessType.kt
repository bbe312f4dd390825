package app.common.base.data.shop.business

/**
 * A shop's line of business: id is the number stored in the shop's business_types, title its
 * name (the same list as ShopBusinessType of the main version).
 */
enum class BusinessType(val id: Int, val title: String) {
    MeiFa(1, "美发"),
    MeiRong(2, "美容"),
    YangSheng(3, "养生"),
    JianFei(4, "减肥瘦身"),
    MeiJia(5, "美甲美睫"),
    ZuLiao(6, "足疗"),
    YuJia(7, "瑜伽"),
    JianSheng(8, "健身"),
    QiCheMeiRong(9, "汽车美容"),
    ChongWuMeiRong(10, "宠物美容"),
    QiTa(11, "其它");

    companion object {
        fun fromId(id: Int): BusinessType? = values().firstOrNull { it.id == id }
    }
}
