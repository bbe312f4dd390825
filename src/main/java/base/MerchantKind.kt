package base

import app.common.base.data.shop.business.BusinessType

/**
 * The kind of business a merchant is, as WeChat Pay's applyment sorts them: food businesses also
 * show their hygiene permit. The shop's lines of business (BusinessType) are all services; none of
 * them is a food business.
 */
object MerchantKind {
    enum class Kind { Food, Service, Other }

    /** The kind of a shop by its first line of business (its BusinessType id). */
    fun of(category: Int?): Kind = when (category?.let { BusinessType.fromId(it) }) {
        null, BusinessType.QiTa -> Kind.Other
        else -> Kind.Service
    }
}
