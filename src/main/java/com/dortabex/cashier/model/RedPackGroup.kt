/*
 * Models one red-pack group record for kotlinx.serialization, with nested types for the fee
 * parameters (TSF and TSFP), audio tracks, guide links and individual red packs. The two dates are
 * encoded through DateSerializer. Each nested type carries its own @Serializable, which the outer
 * class needs in order to embed it.
 */
package com.dortabex.cashier.model

import com.dortabex.cashier.extension.DateSerializer
import kotlinx.serialization.Serializable
import java.util.Date

/**
 * None of the properties has a default, so every key must be present when decoding, though the
 * nullable ones may hold null.
 */
@Serializable
data class RedPackGroup(
    var rpg_id: Int,
    var rpg_open_id: String,
    var sid: Int,
    var open_sid: String,
    var settings: String,
    var mp3: String,
    @Serializable(with = DateSerializer::class)
    var begin_at: Date?,
    @Serializable(with = DateSerializer::class)
    var expire_at: Date?,
    var wx_open_id: String?,
    var qr: String?,
    var days: Int,
    var price: Double,
    var rp_amount: Double,
    var pre_sell_count_limit: Int,
    var days_limit: Int,
    var sell_count: Int,
    var sell_amount: Double,
    var sell_red_pack: Double,
    var sell_service_fee: Double,
    var is_tech_service_fee_protect: Boolean,
    var tech_service: TSF,
    var is_trial: Boolean,
    var is_bill_support: Boolean,
    var audios: List<Audio>,
    var audio: Audio?,
    var guide: Guide,
    var red_pack_list: List<RedPack>
) {
    /**
     * Holds one TSFP for each of two tiers, free and cloud.
     */
    @Serializable
    data class TSF(
        var free: TSFP,
        var cloud: TSFP
    )

    @Serializable
    data class TSFP(
        var slope: Double,
        var intercept: Double
    )

    @Serializable
    data class Audio(
        var post: String,
        var singer: String,
        var title: String,
        var url: String
    )

    /**
     * Groups exactly four DocLink entries under fixed keys.
     */
    @Serializable
    data class Guide(
        var qualification: DocLink,
        var creator: DocLink,
        var prepare: DocLink,
        var progress: DocLink
    )

    @Serializable
    data class DocLink(
        var img_url: String,
        var title: String,
        var detail: String,
        var link: String
    )

    /**
     * Keeps wx_open_id and origin_wx_open_id as two separate strings beside the amount.
     */
    @Serializable
    data class RedPack(
        var head_img_url: String,
        var wx_open_id: String,
        var nick_name: String,
        var origin_wx_open_id: String,
        var amount: Double
    )
}
