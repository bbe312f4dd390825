/*
 * Shows the current profit-share order as a read-only list. loadDetails takes the order from
 * ProfitShareOrder.current() and adds rows for the payee, an optional ticket link, the order
 * number and the settlement status. It then adds one block of rows per settlement receiver. In
 * this code only onCreate calls loadDetails, so the list reflects the order that is current at
 * creation.
 */
package com.dortabex.cashier.app.mall.goods

import android.content.Intent
import android.os.Bundle
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import pb.ProfitShareOrder

class MallGoodsProfitShareDetailActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    private fun loadDetails() {
        // With no current order, the method returns before clearing, and the attached list stays
        // empty.
        val posd = ProfitShareOrder.current() ?: return
        adapter.clear()
        adapter.add(SpacerItem().build())
        adapter.add(SpacerItem("购买的顾客").build())
        adapter.add(BalanceItemRow("称呼", posd.payee().name()).build())
        adapter.add(BalanceItemRow("手机号", posd.payee().phone()).build())
        // The ticket row appears only when the order has a ticket; tapping it opens TicketActivity
        // with that ticket's id as "tid".
        posd.ticket()?.let {
            // 消费票据
            adapter.add(BalanceItemRow("消费票据", "").icon(R.mipmap.ticket).onClick { view ->
                val intent = Intent(this, TicketActivity::class.java).putExtra("tid",
                        it.id()
                )
                launch(this, intent)
            }.build())
        }
        adapter.add(BalanceItemRow("成交单号", posd.orderNo()).build())
        // Any settlement status other than FINISHED, including unknown ones, shows as in progress.
        val status = if (posd.settlement().status() == "FINISHED") "完成" else "处理中"
        adapter.add(BalanceItemRow("状态", status).build())
        adapter.add(SpacerItem("分账方").build())
        for (it in posd.settlement().receivers()) {

            adapter.add(SpacerItem().build())
            // The receiver's display name is derived together with the order's appId.
            adapter.add(BalanceItemRow(it.displayName(posd.appId()), "").icon(it.iconRes()).build())
            // amountFen is divided by 100.0 to give yuan, so 1250 becomes 12.5 before formatting.
            adapter.add(BalanceItemRow("分账金额", MoneyFormat2.format(it.amountFen() / 100.0)).build())
            // Unrecognised receiver states map to an "unknown" label rather than failing.
            adapter.add(BalanceItemRow("分账状态", when (it.state()) {
                "PENDING" -> "处理中"
                "SUCCESS" -> "分账成功"
                "CLOSED" -> "已关闭"
                else -> "未知"
            }).build())
            // The failure row is added only when failCode has non-whitespace content; codes
            // without a mapping are shown as is.
            if (!it.failCode().isBlank()) {
                adapter.add(BalanceItemRow("失败原因", when (it.failCode()) {
                    "NO_AUTH" -> "分账权限已解除"
                    "RECEIVER_REAL_NAME_NOT_VERIFIED" -> "接收方个人微信未实名"
                    "ACCOUNT_ABNORMAL" -> "分账接收账户异常"
                    "NO_RELATION" -> "分账关系已解除"
                    "PAYER_ACCOUNT_ABNORMAL" -> "分出方账户异常"
                    "RECEIVER_HIGH_RISK" -> "高风险接收方"
                    "RECEIVER_RECEIPT_LIMIT" -> "接收方已达收款限额"
                    "INVALID_REQUEST" -> "描述参数设置失败"
                    else -> it.failCode()
                }).build())
            }
            adapter.add(BalanceItemRow("明细单号", it.detailNo()).build())
            adapter.add(BalanceItemRow("分账描述", it.description()).build())
            adapter.add(BalanceItemRow("分账完成时间", DateFormatter.format(it.finishTime())).build())
        }
        // Pads the end of the list with a spacer 66 high.
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.refresh()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "分账详细"
        intent.putExtra("title", title)
        adapter.attach(binding.recycler)
        loadDetails()


    }

}
