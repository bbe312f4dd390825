/*
 * Holds a serializable partner record of rank, amounts, sub-partner counts and document links, and
 * maps the zero-based rank to a display name and badge image.
 */
package com.dortabex.cashier.model

import kotlinx.serialization.Serializable

@Serializable
data class Partner(
    var aid:String,
    var rank: Int,
    var amount: Double,
    var balance: Double,
    var sub_1_count: Int,
    var sub_2_count: Int,
    var sub_3_count: Int,
    var level: List<List<Int>>,
    var rule_link:DocLink,
    var prepare_link:DocLink,
    var share_link:DocLink,
    var share_string:String
) {
    /**
     * Rank must be 0, 1 or 2; rank 3 or a negative rank throws IndexOutOfBoundsException.
     */
    val levelName: String
        get() {
            val names = listOf("低佣", "中佣", "高佣")
            return names[rank]
        }
    /**
     * Indexed by rank like levelName, so both lists must keep the same length and order.
     */
    fun levelBadge(): String {
        val badges = listOf(
            "https://cdn.example/agent_primary_badge.png-sq.200",
            "https://cdn.example/agent_medium_badge.png-sq.200",
            "https://cdn.example/agent_senior_badge.png-sq.200"
        )
        return badges[rank]
    }
    fun mySubState(): String{
        return ""
    }

    @Serializable
    data class Sub(
        var phone_number: String?,
        var shop_name: String,
        var purchase: Double,
        var id: String
    )
    @Serializable
    data class DocLink(
        var img_url:String,
        var title:String,
        var desc:String,
        var link:String
    )
}
