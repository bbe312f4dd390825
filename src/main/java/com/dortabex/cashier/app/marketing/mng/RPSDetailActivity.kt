/*
 * Shows a read-only detail list for one red-pack bill, which arrives as a serializable extra under
 * the key "s". onCreate checks that extra, stores it and attaches the adapter to the layout's
 * recycler. It then calls populateDetails, which fills the adapter and refreshes it once. The list
 * runs: buyer header and buyer row, an optional ticket row that opens TicketActivity, then
 * amounts, bill number and time, then a recipient section whose status rows depend on which
 * confirmation numbers the bill carries.
 */
package com.dortabex.cashier.app.marketing.mng

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.support.v7.widget.RecyclerView
import base.common.core.data.marketing.model.RedPackBillHelper.RedPackBill
import core.shared.base.ui.list.HeaderRow as HeaderItem
import core.shared.base.ui.list.ImageRow as InfoItem
import od.ItemAdapter as InfoListAdapter
import core.shared.base.ui.list.ImageRow as TextItem
import core.shared.base.ui.list.ImageRow as UserItem
import rd.DialogHelper
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.formatPrice

class RPSDetailActivity : CashierBaseActivity() {
    /**
     * Assigned only after the extra passes the type check, and populateDetails reads it, so
     * populateDetails must not run before that assignment.
     */
    private lateinit var redPackBill: RedPackBill
    private val infoList = InfoListAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler)
        title = "分润详细"
        // Writes the title back into the launching intent under "title", so later readers of that
        // intent see the same text.
        intent.putExtra("title", title)
        // A missing extra and an extra of another type both fail this check; the screen shows a
        // toast, backs out and returns before the recycler is set up, leaving redPackBill
        // unassigned.
        if (this.intent.getSerializableExtra("s") !is RedPackBill) {
            DialogHelper.showToast("参数错误")
            onBackPressed()
            return
        }
        // The extra is read a second time; this cast matches the type just tested by the is check
        // above.
        redPackBill = this.intent.getSerializableExtra("s") as RedPackBill
        val recycler = this.findViewById<RecyclerView>(R.id.recycler)
        infoList.attachTo(recycler)
        populateDetails()
    }

    private fun populateDetails() {
        // Clearing first makes a repeated call rebuild the list instead of appending a second copy
        // of every row.
        infoList.clear()
        // 顾客信息
        infoList.addItem(HeaderItem("购买的顾客").build())
        redPackBill.run {
            val customerItem = UserItem(
                "${customer.name}[${customer.code}]",
                customer.phone
            )
            customerItem.withAvatar(R.mipmap.icon_user, customer.avatar)
            infoList.addItem(customerItem.build())
            // Copied to a local so the null check can smart-cast it; the click listener still
            // reads redPackBill.ticketId when the row is tapped.
            val ticketId = this.ticketId
            if (ticketId != null) {
                val ticketItem = InfoItem(
                    "消费票据",
                    ""
                )
                ticketItem.withIcon(R.mipmap.ticket)
                // Passes the ticket id as "tid" and starts TicketActivity with a scene-transition
                // options bundle.
                ticketItem.onClick(View.OnClickListener {
                    this@RPSDetailActivity.startActivity(
                        Intent(
                            this@RPSDetailActivity,
                            TicketActivity::class.java
                        ).putExtra("tid", redPackBill.ticketId),
                        ActivityOptions.makeSceneTransitionAnimation(this@RPSDetailActivity)
                            .toBundle()
                    )
                })
                infoList.addItem(ticketItem.build())
            }
            infoList.addItem(InfoItem("金额", formatPrice(amount)).build())
            infoList.addItem(InfoItem("红包金额", formatPrice(redPackAmount)).build())
            infoList.addItem(TextItem("单号", billNo).build())
            infoList.addItem(TextItem("成交时间", DateFormatter.format(time)).build())
            // 接收红包的顾客信息
            this.recipient?.run {
                // An empty id also skips the section, header included.
                if (this.id != "") {
                    infoList.addItem(HeaderItem("收红包的顾客").build())
                    val recipientItem = UserItem(
                        "${name}[${id}]",
                        phone
                    )
                    recipientItem.withAvatar(R.mipmap.icon_user, avatar)
                    infoList.addItem(recipientItem.build())
                    // wxConfirmNo takes precedence: when it is set, the status "发送成功" is shown
                    // with two numbers. Otherwise translateNo selects the "已打款至微信零钱" status. When
                    // both are null, the section ends after the recipient row with no status.
                    if (redPackBill.wxConfirmNo != null) {
                        infoList.addItem(InfoItem("红包派发状态", "发送成功").build())
                        infoList.addItem(
                            TextItem(
                                "管店宝商户单号",
                                redPackBill.mchBillNo
                            ).build()
                        )
                        infoList.addItem(
                            TextItem(
                                "红包微信确认单号",
                                redPackBill.wxConfirmNo!!
                            ).build()
                        )
                    } else if (redPackBill.translateNo != null) {
                        infoList.addItem(InfoItem("红包派发状态", "已打款至微信零钱").build())
                        infoList.addItem(
                            TextItem(
                                "管店宝商户打款单号",
                                redPackBill.translateNo!!
                            ).build()
                        )
                        infoList.addItem(
                            TextItem(
                                "微信确认单号",
                                redPackBill.wxConfirmNo2!!
                            ).build()
                        )
                    }
                }
            }
        }
        // Appended after every branch, so the list always ends with a blank header row.
        infoList.addItem(HeaderItem(" ").build())
        // A single refresh after all rows are added, instead of one per item.
        infoList.notifyChanged()
    }
}
