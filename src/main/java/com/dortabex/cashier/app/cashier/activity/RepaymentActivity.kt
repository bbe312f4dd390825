/*
 * Shows the current order's member and that member's bills that carry arrears, and turns a
 * repayment amount the cashier enters into a one-item order that is sent to settlement. onCreate
 * checks for a current order and then calls setupRepayment, which binds the member card, the skip
 * button and the bill list. The adapter loads the member's bills from the database when it is
 * built. Tapping a row opens an amount dialog, and a valid amount rewrites the shared current
 * order from UserManager before SettlementActivity starts.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import app.ui.ids.ViewIds
import app.bluetooth.printer.MemberCardRenderer
import app.buy.bill.BuyItem
import app.adapter.BaseListAdapter
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.BillSync as BillObject
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.toMoneyNumberString
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import java.math.BigDecimal

class RepaymentActivity : BaseActivity() {
    /**
     * Built when the activity object is created, so its bill query runs before onCreate checks
     * whether a current order exists.
     */
    private val adapter = BillListAdapter()
    private fun setupRepayment() {
        val memberCard: CardView = findViewById(ViewIds.repayment_member)
        // Both unwraps assume an order with a member. onCreate only calls this method when an
        // order is present.
        MemberCardRenderer.bindMemberInfo(memberCard, UserManager.currentOrder()!!.member!!)
        val nextBtn: Button = findViewById(ViewIds.repayment_next_btn)
        nextBtn.text = "暂不还款！继续消费"
        // Skips repayment and opens MemberRecordActivity, animating the member card as the shared
        // element named "member".
        findViewById<Button>(ViewIds.repayment_next_btn).setOnClickListener { v ->
            startActivity(
                Intent(this, MemberRecordActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(
                    this,
                    findViewById(ViewIds.repayment_member),
                    "member"
                )
                    .toBundle()
            )
        }
        val repaymentList: ListView = findViewById<ListView>(ViewIds.repayment_list)
        repaymentList.adapter = adapter
    }

    inner class BillListAdapter : BaseListAdapter() {
        init {
            // Bills of the current order's member
            if (UserManager.currentOrder()?.member?.uid != null) {
                // Replaces items with the member's bills. When there is no member uid, items keeps
                // whatever BaseListAdapter starts with.
                items = CApp.database.billDao().findByMember(UserManager.currentOrder()!!.member!!.uid).toMutableList()
            }
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, contentView: View?, parent: ViewGroup): View {
            // Reuses the recycled row when one is passed in, and inflates a new cell_link row
            // otherwise.
            val v = contentView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_link, parent, false)
            // Every item is expected to be a Bill. Its arrears value is unwrapped with !! for both
            // the title and the dialog.
            val d = items[position] as BillObject.Bill

            v.findViewById<ImageView>(R.id.cell_link_icon)
                .setImageResource(R.mipmap.ticket)
            v.findViewById<TextView>(R.id.cell_link_title)
                .text = "欠款：" + d.arrears!!.toMoneyString()
            v.findViewById<TextView>(R.id.cell_link_detail)
                .text = "还款"
            v.setOnClickListener {
                // The dialog is prefilled with the full arrears. With arrears 50.00, entering 60
                // shows the out-of-range toast and returns, entering 0 does nothing, and entering
                // 20 starts a repayment of 20.
                DialogUtils.showDecimalInputDialog(
                    it.context,
                    "本单欠款:${d.arrears!!.toMoneyString()}",
                    "👇此次还款金额👇",
                    "填写还款金额数量",
                    defaultValue = d.arrears!!.toMoneyNumberString()
                ) { d2 ->
                    if (d2 > d.arrears!!.toDouble()) {
                        ToastUtils.showShort("还款金额越界")
                        return@showDecimalInputDialog
                    }
                    if (d2 > 0) {
                        // Marks the order as a repayment and records which bill it settles.
                        UserManager.currentOrder()!!.shopCate = ShopCate.Repayment
                        UserManager.currentOrder()!!.repaymentBid = d.billId
                        // Replaces all existing items with one BuyItem whose amount is the entered
                        // value d2.
                        UserManager.currentOrder()!!.items = mutableListOf(
                            BuyItem(d.sid, 0, "还款", 1, 16, d2.toBigDecimal(), 1, BigDecimal.TEN, 0, 0)
                        )
                        // Starts only after the order fields above are set, using the same
                        // member-card transition as the skip button.
                        startActivity(
                            Intent(this@RepaymentActivity, SettlementActivity::class.java),
                            ActivityOptions.makeSceneTransitionAnimation(
                                this@RepaymentActivity,
                                findViewById(ViewIds.repayment_member),
                                "member"
                            )
                                .toBundle()
                        )
                    }
                }
            }
            return v
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repayment)
        title = "还款"
        if (UserManager.currentOrder() == null) {
            navigateToBoot()
        }
        else {
            setupRepayment()
        }
        // Copies the screen title into this activity's intent extras after setup has run.
        intent.putExtra(
            "title",
            title.toString()
        )
    }
}
