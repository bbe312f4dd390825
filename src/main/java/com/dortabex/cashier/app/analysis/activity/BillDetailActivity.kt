/*
 * Shows one bill's details as a form. onCreate takes the bill id from the "bid" extra, resets
 * BillStore and loads the bill into it. When the load succeeds, showDetailPopup builds a
 * FormBuilder of summary rows, item rows, commission rows and a signature row, and binds it to the
 * list. The form content is taken from BillStore, so the store must be filled before the popup is
 * built. Back presses go through an unsaved-changes dialog while the form reports itself dirty.
 */
package com.dortabex.cashier.app.analysis.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ListView
import android.widget.TextView
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import app.shop.menu.state.BillStore
import app.ui.ids.ViewIds
import cashier.ui.settings.rows.CommissionRow
import cashier.ui.settings.rows.SignaturePictureRow
import java.math.BigDecimal

class BillDetailActivity : BaseActivity() {
    private var billId: Int = 0
    private var resumed: Boolean = false
    private var detailPopup: FormBuilder? = null

    /**
     * Maps a sell type id to its label; ids not listed here make the label fall back to empty
     * text.
     */
    private val typeNames =
        mapOf(
            1 to "购买次卡",
            6 to "使用次卡",
            0 to "购买项目",
            2 to "购买商品",
            3 to "购买储值卡",
            4 to "储值卡充值",
            7 to "购买时段卡",
            8 to "使用时段卡",
        )

    override fun onBackPressed() {
        // The check is null-safe: before the form exists, back goes straight through.
        if (detailPopup?.dirty == true) {
            // The dialog receives the real back action as a callback instead of it running here.
            showUnsavedDialog({ super.onBackPressed() })
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_detail)
        billId = intent.getIntExtra("bid", 0)
        // 0 is the getIntExtra default, so a missing "bid" closes the screen; detailPopup is still
        // null, so this reaches super.onBackPressed directly.
        if (billId == 0) {
            onBackPressed()
            return
        }
        setTitle("票据详情")
        BillStore.reset()
        // The id is assigned after reset so the load below works on this bill.
        BillStore.billId = billId
        loadBillDetail()
        intent.putExtra("title", title.toString())
    }

    override fun onResume() {
        super.onResume()
        // The description text of row 3 is recoloured on every resume, for example after returning
        // from the ticket screen; ?.run skips this when the form or the row view is absent.
        detailPopup?.run {
            getRowView(3)?.run {
                findViewById<TextView>(R.id.row_link_desc)?.let {
                    it.setTextColor(getColor2(R.color.okColor))
                }
            }
        }
        resumed = true
    }

    private fun loadBillDetail() {
        val hud = KProgressHUD.create(this)
        hud.show()
        BillStore.loadBillPerformance { status, text ->
            if (!isDestroyed) {
                hud.dismiss()
                if (status == 0) {
                    // editable is set before any row is built.
                    BillStore.editable = false
                    showDetailPopup()
                } else {
                    // On a load failure, confirming the message leaves the screen.
                    DialogUtils.showConfirm(this, text) { _, _ -> onBackPressed() }
                }
            }
        }
    }

    private fun showDetailPopup() {
        val popup = FormBuilder(this)
        // For example, memberCardId 5 with sellTypeId 6 gives "划储值卡 使用次卡", while memberCardId 0
        // with sellTypeId 2 gives "购买商品".
        val text = "${if (BillStore.memberCardId > 0) "划储值卡 " else ""}${typeNames[BillStore.sellTypeId] ?: ""}"
        val priceText = if (BillStore.memberCardId > 0) "划卡金额" else "实收金额"

        popup.addActionLinkRow("本单小票", "查看") {
            startActivity(
                Intent(this, TicketActivity::class.java).putExtra("tid", BillStore.getUUID()),
                ActivityOptions.makeSceneTransitionAnimation(this).toBundle(),
            )
        }
        popup.addActionLinkRow("顾客", BillStore.realName, null)
        // BigDecimal is built from the value's string form, so toMoneyString formats the decimal
        // digits as they print.
        popup.addActionLinkRow("应收金额", BigDecimal(BillStore.originPrice.toString()).toMoneyString(), null)
        popup.addActionLinkRow(priceText, BigDecimal(BillStore.payFees.toString()).toMoneyString(), null)
        popup.addActionLinkRow("业务类型", text, null)
        popup.addTipRow()

        // Adds one plain row per BillStore.items entry, with the key as label and the value as
        // text.
        for ((key, value) in BillStore.items) {
            popup.addActionLinkRow(key, value, null)
        }
        // Each performance index gets a CommissionRow followed by a tip row; with no performances,
        // a single tip row says no staff are linked.
        if (BillStore.performances.size > 0) {
            popup.addTipRow()
            for (i in BillStore.performances.indices) {
                popup.addRow(CommissionRow(this, i))
                popup.addTipRow()
            }
        } else {
            popup.addTipRow("本单没有关联员工")
        }

        popup.addRow(SignaturePictureRow(this, "img"))

        val listView = findViewById<ListView>(ViewIds.bd_list)
        popup.bindListView(listView)
        detailPopup = popup

        // Applies the same recolouring as onResume, delayed 1000 ms on a Handler for the current
        // thread, so the row view has time to exist after bindListView; ?.run skips it if it still
        // does not.
        Handler().postDelayed({
            popup.getRowView(3)?.run {
                findViewById<TextView>(R.id.row_link_desc)?.let {
                    it.setTextColor(getColor2(R.color.okColor))
                }
            }
       },1000)
    }
}
