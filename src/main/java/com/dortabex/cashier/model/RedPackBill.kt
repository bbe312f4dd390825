/*
 * Holds one serializable bill row linking a paying fan and optional origin fan to the spend, the
 * returned red pack and their trade and transfer numbers; desc() turns it into a CellDesc for
 * display.
 */
package com.dortabex.cashier.model

import com.dortabex.cashier.extension.formatPrice
import java.io.Serializable
import java.util.Date

/**
 * 红包流水
 */

data class RedPackBill (
        // 用哪个粉丝的钱买单
        var pay_fan:Fan,
        // 这个粉丝又从哪儿来？
        var origin_fan:Fan?,
        // 消费总金额
        var amount:Double,
        // 返回红包金额
        var rp_amount:Double,
        var out_trade_no:String,
        var rp_mch_bill_no:String,
        var rp_send_list_id: String?,
        // 微信零钱付款流水号
        var partner_trade_no: String?,
        // 微信零钱付款成功情况下的流水号
        var payment_no: String?,
        // 微信零钱付款失败情况下的流水号
        var bill_no: String?,
        var create_at:Date
) : Serializable {
    data class Fan(
            var wx_open_id: String,
            var head_img_url:String,
            var nick_name:String,
            var phone_number:String,
            var real_name:String
    ):Serializable

    data class CellDesc(
            var img: String,
            var title: String,
            var desc: String
    ):Serializable

    /**
     * Picks the status text by checking rp_amount, then rp_send_list_id, then payment_no.
     */
    fun desc():CellDesc {
        // When rp_amount is zero or negative, no id is checked; for example, rp_amount 0 gives the
        // no-source text.
        val desc = if(rp_amount>0) {
            if(rp_send_list_id==null) {
                // With no send list id, a non-null payment_no means the red pack went out as a
                // change transfer; otherwise the send failed. A null origin_fan shows "~".
                if(payment_no!=null) "[${formatPrice(rp_amount)}]转打款至[${origin_fan?.nick_name ?: "~"}]"
                else "[${formatPrice(rp_amount)}][发送失败]"
            } else "[${formatPrice(rp_amount)}]红包发送至[${origin_fan?.nick_name ?: "~"}]"
        } else{
            "没有来源，没有红包"
        }
        // The title shows the total amount, not rp_amount.
        return CellDesc(
                img=pay_fan.head_img_url,
                title = "[${formatPrice(amount)}]${pay_fan.real_name}[${pay_fan.phone_number}]",
                desc = desc
        )
    }
}
