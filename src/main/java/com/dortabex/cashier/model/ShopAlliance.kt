/*
 * Holds a shop alliance record as a kotlinx-serializable data class, with nested classes for
 * member shops, nearby alliances and their shops, guide links and single items. Both timestamps
 * are nullable Dates converted by DateSerializer. The shops and around lists may be null, so
 * readers must handle absent values. The only derived value is a member shop's isDone check; every
 * other field is stored as given and is mutable.
 */
package com.dortabex.cashier.model

import com.dortabex.cashier.extension.DateSerializer
import kotlinx.serialization.Serializable
import java.util.Date

/**
 * ShopAlliance
 *  商家联盟实体
 */
@Suppress("unused")
@Serializable
data class ShopAlliance(
    var sa_id: String,// 联盟编号
    var master_sid: Int,// 创建人的shop id
    var coordinate: String,// 地理位置
    var city: String,// 城市
    var place: String,// 具体位置
    var title: String,// 联盟标题
    var post: String,// 联盟描述
    var earnest_money: Double,// 保证金金额
    var earnest_count: Int,// 保证金笔数
    var price: Double,// 费用
    var rp_amount: Double,// 红包金额
    var stock: Int,// 名额剩余
    var mp3: String,// mp3文件地址
    @Serializable(with = DateSerializer::class)
    var begin_at: Date?,// 活动开始时间
    @Serializable(with = DateSerializer::class)
    var expire_at: Date?,// 联盟过期时间
    var shops: List<ShopAllianceShop>?,//联盟商家
    var around: List<Around>?,// 简单的周边
    var guide: Guide,// 引导
    var shop_count_limit: Int,// 店铺数量限制
    var invite_string: String,// 邀请链接代码
    var guest_count: Int,// 来访次数
    var transaction_count: Int,// 交易次数
) {
    /**
     * One member shop of the alliance; sa_id repeats the parent alliance code, and earnest_balance
     * is tracked separately from the earnest_money amount.
     */
    @Suppress("unused")
    @Serializable
    data class ShopAllianceShop(
        var sas_id: Int,// 联盟商家ID
        var sa_id: String,
        var sid: Int,// shop id
        var shop_name: String,// 商家名称
        var setting: String,// 设置
        var earnest_money: Double,// 保证金金额
        var earnest_balance: Double,// 保证金余额
        var earnest_trade_no: String,// 保证金预交易单号
        var earnest_transaction_id: String?,// 保证金交易单号
        var qr: String?,// 商户扫码的标识
        var wx_open_id: String?,// 商家微信id
        var rp_amount: Double,// 红包金额
        var transaction_count: Int// 交易次数
    ) {
        /**
         * Computed on each read and has no backing field, so kotlinx serialization neither writes
         * nor reads it.
         */
        val isDone: Boolean
            get() {
                // True only when the earnest payment has a transaction id, the scan identifier is
                // set and the red packet amount is positive; for example rp_amount 0.0 gives false
                // even with both ids present.
                return earnest_transaction_id != null && qr != null && rp_amount > 0
            }
    }

    /**
     * Simplified nearby alliance; unlike the parent, its shops list is non-null and has no dates,
     * guide or counters.
     */
    @Serializable
    data class Around(
        var sa_id: String,
        var title: String,
        var city: String,
        var place: String,
        var post: String,
        var earnest_money: Double,
        var earnest_count: Int,
        var price: Double,
        var stock: Int,
        var shops: List<AroundShop>,
    )

    /**
     * Nearby shop entry with only a display name and address, and no ids or payment state.
     */
    @Serializable
    data class AroundShop(
        var shop_name: String,
        var addr: String
    )

    // 引导
    @Serializable
    data class Guide(
        var creator: DocLink,
        var join: DocLink,
        var prepare: DocLink,
        var progress: DocLink,
    )

    // 引导链接
    @Serializable
    data class DocLink(
        var title: String,
        var detail: String,
        var link: String
    )

    // 单项
    @Serializable
    data class SAItem(
        var commodity: String,
        var frequency: Int,
        var value: Double
    )
}
