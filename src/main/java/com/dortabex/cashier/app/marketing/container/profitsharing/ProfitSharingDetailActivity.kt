/*
 * Shows one profit-sharing record, passed in the launching intent as the serializable extra "ps",
 * as a list of labelled rows. onCreate inflates the layout, reads the record and calls
 * buildDetails. buildDetails rebuilds the adapter from scratch: buyer, bill and trade rows, then
 * either the sharer and payment section or a no-sharer spacer. A missing extra shows an error and
 * leaves the screen.
 */
package com.dortabex.cashier.app.marketing.container.profitsharing

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.application.BaseActivity
import ic.ProfitSharing
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper

public class ProfitSharingDetailActivity public constructor() : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val infoAdapter: ItemAdapter = ItemAdapter()
    private var profitSharing: ProfitSharing? = null

    private fun buildDetails() {
        // Returns without touching the adapter when no record has been stored; onCreate stores it
        // before calling this.
        val ps: ProfitSharing = this.profitSharing ?: return
        // Clearing first means a repeated call replaces the rows instead of appending duplicates.
        this.infoAdapter.clear()
        this.infoAdapter.add(SpacerItem("购买的顾客").build())
        this.infoAdapter.add(BalanceItemRow("称呼", ps.customer.name).build())
        this.infoAdapter.add(BalanceItemRow("手机号", ps.customer.phone).build())
        val billNo: String? = ps.billNo
        // The ticket row appears only for a non-null, non-blank billNo; tapping it opens
        // TicketActivity with billNo under "tid".
        if (!(billNo == null || billNo.isBlank())) {
            this.infoAdapter.add(BalanceItemRow("消费票据", "").setIcon(R.mipmap.ticket).setOnClick { view ->
                val intent2: Intent = Intent(this, TicketActivity::class.java).putExtra("tid", ps.billNo)
                launch(this, intent2)
            }.build())
        }
        this.infoAdapter.add(BalanceItemRow("成交单号", ps.tradeNo).build())
        val sharerName: String = ps.sharer.name
        // A blank sharer name selects the no-sharer spacer branch, so no payment rows are shown
        // for such records.
        if (!sharerName.isBlank()) {
            this.infoAdapter.add(SpacerItem("收分润的顾客").build())
            this.infoAdapter.add(BalanceItemRow(ps.sharer.name, "").setIcon(R.mipmap.icon_user, ps.sharer.avatar).build())
            val paymentNo: String? = ps.paymentNo
            // Payment number, time and amount rows are added together, only when paymentNo is
            // present.
            if (!(paymentNo == null || paymentNo.isBlank())) {
                this.infoAdapter.add(BalanceItemRow("打款单号", ps.paymentNo).build())
                this.infoAdapter.add(BalanceItemRow("打款时间", DateFormatter.format(ps.paymentTime, "yy/M/d ah:mm")).build())
                this.infoAdapter.add(BalanceItemRow("打款金额", MoneyFormat2.format(ps.paymentAmount)).build())
            }
            val failReason: String? = ps.failReason
            // Checked independently of paymentNo, so a record can show payment rows and a failure
            // row together.
            if (!(failReason == null || failReason.isBlank())) {
                this.infoAdapter.add(BalanceItemRow("打款失败", ps.failReason).build())
            }
        } else {
            this.infoAdapter.add(SpacerItem("无上级").build())
        }
        // A tall blank spacer leaves 66 units of empty space below the last row.
        this.infoAdapter.add(SpacerItem(" ").setHeight(66.0f).build())
        // Called once after every row is added.
        this.infoAdapter.submit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflate: ActivityAccountSettingBinding = ActivityAccountSettingBinding.inflate(getLayoutInflater())
        this.binding = inflate
        setContentView(this.binding.root)
        setTitle("分润详细")
        // The `!!` requires a non-null title, which setTitle has just provided.
        getIntent().putExtra("title", getTitle()!!)
        if (getIntent().hasExtra("ps")) {
            // API 33 and later use the typed lookup; older versions read the value untyped and
            // cast it, which requires the stored extra to be a ProfitSharing.
            if (Build.VERSION.SDK_INT >= 33) {
                this.profitSharing = getIntent().getSerializableExtra("ps", ProfitSharing::class.java)
            } else {
                val serializableExtra = getIntent().getSerializableExtra("ps")
                this.profitSharing = serializableExtra as ProfitSharing
            }
            buildDetails()
            return
        }
        // Reached only when the intent has no "ps" extra.
        DialogHelper.showError("参数错误")
        onBackPressed()
    }
}
