/*
 * Shows the current bill's member card above a list of menu links built from that member, and
 * sends the user on according to the tapped link. onCreate sends the user to boot when there is no
 * current bill; otherwise it binds the card and attaches the adapter, which is what first builds
 * the links. A tap stores the link's category on the bill and opens the buy screen. For the
 * cash-back card category it instead opens a recharge dialog, which rewrites the bill as a single
 * card-recharge item and opens settlement. No state is kept here: every step reads and changes the
 * bill through UserManager.currentBill().
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import app.buy.bill.BuyItem
import app.bluetooth.printer.MemberCardRenderer
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList2
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal

class ChooseBuyTypeActivity : BaseActivity() {

    /**
     * The links are built on first use, when onCreate has attached the list, so the current bill
     * and its member need only be set once onCreate has checked for a bill.
     */
    private val adapter = object : MessageRecyclerAdapter() {

        // Both the current bill and its member must be non-null when this is first read, or the !!
        // throws. The list is built once per activity instance, so later changes to the member do
        // not reach it.
        private val links: List<Link<Any>> by lazy { ShopMenu.applyShop(UserManager.currentBill()!!.member!!) }

        override fun getItemCount(): Int {
            return links.count()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_link_higher, parent, false)
            return MessageViewHolder(view)
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val itemData = links[position]
            val icon = holder.itemView.findViewById<ImageView>(R.id.cell_link_higher_icon)
            val txtTitle = holder.itemView.findViewById<TextView>(R.id.cell_link_higher_title)
            val txtDetail = holder.itemView.findViewById<TextView>(R.id.cell_link_higher_detail)
            // Every link shown here must carry an icon, or the !! throws while binding.
            icon.setImageResource(itemData.icon!!)
            icon.imageTintList = getColorStateList2(ThemeManager.Theme.primaryColor)
            txtTitle.text = itemData.title
            txtDetail.text = itemData.detail
            txtDetail.setTextColor(getColor2(ThemeManager.Theme.primaryColor))
            // Tapping a link whose obj is null does nothing.
            holder.itemView.setOnClickListener {
                if (itemData.obj != null) {
                    handleMenuItem(itemData.obj!!)
                }
            }
        }
    }

    /**
     * The dialog holds two fields, a recharge amount and a bonus cash-back amount, and only the
     * positive button changes the bill.
     */
    private fun showRechargeDialog() {
        val layout = LayoutInflater.from(this).inflate(R.layout.alert_debit_card_recharge, null)
        val txtRecharge     = layout.findViewById<TextInputEditText>(R.id.alert_debit_card_recharge_input)
        val txtCashBack     = layout.findViewById<TextInputEditText>(R.id.alert_debit_card_cash_back_input)
        val rechargeLayout  = layout.findViewById<TextInputLayout>(R.id.alert_debit_card_recharge_layout)
        val cashBackLayout  = layout.findViewById<TextInputLayout>(R.id.alert_debit_card_cash_back_layout)

        rechargeLayout.hint = "输入充值金额"
        cashBackLayout.hint = "输入增送金额"

        val alert = AlertDialog.Builder(this)
        alert.setTitle("返额储值卡开卡")
        alert.setView(layout)
        alert.setPositiveButton("确定") { _, _ ->
            val recharge = txtRecharge.text
            // With an empty or non-numeric recharge field the dialog closes and leaves the bill
            // unchanged, with no navigation.
            if (!recharge.isNullOrEmpty() && recharge.toString().toBigDecimalOrNull() != null) {
                val shopCate = UserManager.currentBill()!!
                shopCate.integral = txtRecharge.text!!.toString().toDouble().toInt()
                // An empty or unparsable cash-back field falls back to zero. For example, "" or
                // "abc" gives BigDecimal.ZERO.
                shopCate.cashBack = (txtCashBack.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                val bill = UserManager.currentBill()!!
                val recharge = txtRecharge.text!!.toString()
                // Earlier items are cleared first so the bill holds only the recharge item added
                // below, whatever the user had chosen before.
                bill.items.clear()
                bill.shopCate = ShopCate.CardRecharge
                bill.integral = txtRecharge.text!!.toString().toDouble().toInt()
                bill.cashBack = (txtCashBack.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                bill.deposit = BigDecimal(recharge)
                // The single item carries the member's discount and the exact typed recharge
                // amount.
                bill.items.add(
                        BuyItem(
                                bill.memberInfo.discount, 0, "返额储值卡",
                                1, 4,
                                BigDecimal(recharge), 1,
                                BigDecimal(10), 0
                        )
                )
                // When the member card exists it is used as the shared "member" element of the
                // transition; otherwise a plain scene transition is used.
                if (findViewById<View>(R.id.cbt_member) != null) {
                    val intent = Intent(this, SettlementActivity::class.java)
                    startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(this, findViewById(R.id.cbt_member), "member").toBundle()
                    )
                } else {
                    val intent = Intent(this, SettlementActivity::class.java)
                    startActivity(
                        intent,
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
            }
        }
        alert.setNegativeButton("取消", null)
        val dialog = alert.create()
        dialog.setOnShowListener {
            txtRecharge.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Selecting the whole current text lets the first keystroke replace it.
            txtRecharge.setSelection(0, txtRecharge.text?.length ?: 0)
            // Retry shortly if the keyboard could not be shown immediately
            if (!imm.showSoftInput(txtRecharge, 0)) {
                Handler().postDelayed({ imm.showSoftInput(txtRecharge, 0) }, 200)
            }
        }
        dialog.show()
        // getButton only returns the buttons after show(), so the colours must be set after that
        // call.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
            .setTextColor(getColor2(R.color.okColor))
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(getColor2(R.color.muted))
    }

    /**
     * Needs a current bill with a non-null member. Setting the adapter is what first builds the
     * lazy links, so this must run only after the bill check in onCreate.
     */
    private fun setupMemberAndList() {
        val memberCard = findViewById<CardView>(R.id.cbt_member)
        val bill = UserManager.currentBill()!!
        MemberCardRenderer.bindMemberInfo(memberCard, bill.member!!)
        findViewById<RecyclerView>(R.id.cbt_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.cbt_list).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_buy_type)
        title = "消费类型"
        intent.putExtra("title", title.toString())
        // This check has to come first, because setupMemberAndList and the adapter both use !! on
        // the bill.
        if (UserManager.currentBill() == null) {
            navigateToBoot()
        } else {
            setupMemberAndList()
        }
    }

    /**
     * Targets that are not ShopMenu.MenuItem are ignored. The promotion is cleared and the
     * category set before any branch, so cancelling the recharge dialog still leaves the bill on
     * CashBackCard with no promotion.
     */
    private fun handleMenuItem(target: Any) {
        if (target is ShopMenu.MenuItem) {
            UserManager.currentBill()!!.promotion = null
            UserManager.currentBill()!!.shopCate = target.cate
            if (target.cate == ShopCate.CashBackCard) {
                showRechargeDialog()
                return
            }
            openNextActivity(BuyActivity::class.java)
        }
    }

    /**
     * Always passes the member card as the shared "member" element, so the current layout must
     * contain cbt_member.
     */
    private fun openNextActivity(activityClass: Class<out BaseActivity>) {
        val intent = Intent(this, activityClass)
        startActivity(
            intent,
            ActivityOptions.makeSceneTransitionAnimation(this, findViewById<View>(R.id.cbt_member), "member").toBundle()
        )
    }
}
