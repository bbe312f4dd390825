/*
 * Runs the payment step for the shared bill held in ShopData.UserManager. onCreate calls
 * setupSettlement, which clears the bill's payments, picks the payment methods to list and wires
 * the next button; onResume rebinds the member card each time the screen shows. The cashier taps
 * rows to add or remove Payment objects in bill.payments, and each Payment's fee holds its share
 * of bill.deposit. Picking the payment with id 5 turns on singleCardMode, which blocks every other
 * selection until it is removed. Every step needs a non-null bill, so a missing bill leads to
 * navigateToBoot instead of setup.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import app.bluetooth.printer.MemberCardRenderer
import app.buy.bill.Payment
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal

/**
 * 收银收款 - 流程
 */
class SettlementActivity : BaseActivity() {

    /**
     * Payment methods shown by payAdapter; set in setupSettlement and read by the adapter by
     * position.
     */
    private var payItems = listOf<Payment>()
    /**
     * True only while the payment with id 5 is selected; selectPayItem then ignores taps, and
     * other rows get the background tint on their check icons.
     */
    private var singleCardMode: Boolean = false

    // ==============================
    // 生命周期
    // ==============================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settlement)
        title = "收款"
        if (ShopData.UserManager.bill == null) {
            navigateToBoot()
        } else {
            setupSettlement()
        }
        // Stores the screen title as a string extra on this activity's own intent.
        intent.putExtra("title", title.toString())
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the screen, so the receivable and integral
        // views reflect the bill's current state.
        if (ShopData.UserManager.bill == null) {
            navigateToBoot()
        } else {
            val bill = ShopData.UserManager.bill!!
            val member = findViewById<CardView>(R.id.settlement_member)

            MemberCardRenderer.bindReceivable(member, bill)

            // Card-type categories, including recharge, get the integral button; every other
            // category gets plain integral text.
            if (arrayOf(ShopCate.DiscountCard,
                    ShopCate.PrerogativeCard,
                    ShopCate.SpecialPriceCard,
                    ShopCate.TimeCard,
                    ShopCate.CountingCard,
                    ShopCate.CardRecharge).contains(bill.shopCate)) {
                MemberCardRenderer.bindIntegralButton(member, bill)
            } else {
                MemberCardRenderer.bindIntegralText(member, bill)
            }

            payAdapter.notifyDataSetChanged()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after super.onBackPressed(), dropping the selected payments; their fees are not
        // reset here but are zeroed again by setupSettlement.
        ShopData.UserManager.bill?.let { bill ->
            bill.payments.clear()
            // 只有一个类型为 4 的项目时清空项目列表
            if (bill.items.size == 1 && bill.items[0].sellTypeId == 4) bill.items.clear()
        }
    }

    /**
     * Row state comes only from whether the row's Payment is in bill.payments, so lists and bill
     * must agree.
     */
    private val payAdapter = object : MessageRecyclerAdapter() {
        override fun getItemCount(): Int {
            return payItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            return MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_pay, parent, false))
        }

        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            val payment = payItems[position]

            val payName = vh.itemView.findViewById<TextView>(R.id.cell_pay_name_text)
            val payBtn = vh.itemView.findViewById<ImageButton>(R.id.cell_pay_btn)
            val money = vh.itemView.findViewById<TextView>(R.id.cell_pay_money)
            val checkIcon = vh.itemView.findViewById<ImageView>(R.id.cell_pay_check_icon)

            vh.itemView.isClickable = true
            // A tap toggles membership, then the whole list and the receivable are redrawn because
            // one choice can change other rows, as singleCardMode does.
            vh.itemView.setOnClickListener {

                // 如果已经选中则取消
                if (ShopData.UserManager.bill!!.payments.contains(payment)) {
                    deselectPayItem(payment)
                } else {
                    selectPayItem(payment)
                }
                notifyDataSetChanged()
                bindMemberCard()
            }

            // 会员卡支付
            payBtn.setOnClickListener {
                // Opens the amount dialog; the button is enabled only for selected rows with a fee
                // above 0.
                showAmountDialog(payment)
            }
            // 重新设置颜色以防发生颜色覆盖
            checkIcon.imageTintList =
                if (singleCardMode && payment.id != 5) com.dortabex.cashier.extension.getColorStateList(ThemeManager.backgroundColor)
                else com.dortabex.cashier.extension.getColorStateList(ThemeManager.primaryColor)

            // 选择了本支付方式
            if (ShopData.UserManager.bill!!.payments.contains(payment)) {
                payName.paint.isFakeBoldText = true
                payName.setTextColor(getColor2(ThemeManager.primaryColor))
                money.paint.isFakeBoldText = true
                money.setTextColor(getColor2(R.color.text))
                // A selected card with id 5 keeps fee 0, because selectPayItem zeroes all fees, so
                // its amount button stays disabled.
                if (payment.fee > 0) {
                    payBtn.backgroundTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.primaryColor)
                    payBtn.isEnabled = true
                    payBtn.elevation = 4f
                } else {
                    payBtn.backgroundTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.backgroundColor)
                    payBtn.isEnabled = false
                    payBtn.elevation = 0f
                }
                checkIcon.setImageResource(R.mipmap.check)
            } else {
                payName.paint.isFakeBoldText = false
                payName.setTextColor(getColor2(R.color.muted))
                money.paint.isFakeBoldText = false
                money.setTextColor(getColor2(R.color.muted))
                payBtn.backgroundTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.backgroundColor)
                payBtn.isEnabled = false
                payBtn.elevation = 0f
                checkIcon.setImageResource(R.mipmap.check_alt)
            }
            // Payments with an id above 6 get a prefix before their type name.
            payName.text = if (payment.id > 6) "划 ${payment.typeName}" else payment.typeName
            money.text = payment.fee.formatCurrency()
        }
    }

    /**
     * Performs the same rebinding as bindMemberCard, held as a lambda.
     */
    private val updateMemberCard = {
        val bill = ShopData.UserManager.bill!!
        MemberCardRenderer.bindReceivable(findViewById<CardView>(R.id.settlement_member), bill)
    }

    private fun setupSettlement() {
        // 首先检查账单是否存在，不存在则直接返回上一页
        if (ShopData.UserManager.bill == null) return onBackPressed()
        val bill = ShopData.UserManager.bill!!

        // Starts each settlement with no payments chosen.
        bill.sync = false
        bill.payments.clear()

        // region 绑定会员卡折扣信息
        val memberCard = findViewById<CardView>(R.id.settlement_member)
        // Requires bill.member to be set; a null member throws here.
        MemberCardRenderer.bindMemberInfo(memberCard, bill.member!!)
        MemberCardRenderer.bindMemberCard(memberCard, bill)
        MemberCardRenderer.bindItemList(this, memberCard, bill)
        // endregion

        // 支付项目列表
        payItems = if (bill.promotion != null && bill.items.size > 0 && bill.items[0].sellTypeId != 4 && bill.promotion?.sellTypeId != 15) {
            // 有促销时仅保留促销卡的支付项
            listOf(Payment(bill.promotion!!.mpid, bill.promotion!!.cardName, 0.0, bill.promotion!!.moneyBalance!!.toDouble()))
        } else if (bill.shopCate == ShopCate.Repayment || ShopData.UserManager.bill!!.memberInfo.frequency == 0) {
            // Repayment bills or members with frequency 0 lose id 6. The branch above makes one
            // row from the promotion's mpid, cardName, 0.0 and moneyBalance, chosen only with a
            // promotion, a non-empty item list whose first sellTypeId is not 4, and a promotion
            // sellTypeId other than 15.
            ShopConfig.instance.payItems.filter { it.id != 6 }
        } else {
            ShopConfig.instance.payItems
        }
        // filter keeps the same Payment objects as ShopConfig.instance.payItems, so fees from an
        // earlier settlement would otherwise still show.
        payItems.forEach { it.fee = 0.0 }
        findViewById<RecyclerView>(R.id.settlement_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.settlement_list).adapter = payAdapter

        // region 打票/下一步（分派单）
        if(bill.shopCate == ShopCate.Repayment || CApp.database.userDao().listUsersByRole(ShopData.UserManager.activeShop!!.sid).isEmpty()){
            // Repayment bills, or shops whose listUsersByRole for the active sid is empty, submit
            // directly; otherwise the button leads to WaiterActivity.
            findViewById<Button>(R.id.settlement_next_btn).text = "出票"
            findViewById<Button>(R.id.settlement_next_btn).setOnClickListener {
                val bill1 = ShopData.UserManager.bill!!
                // Submits when deposit and payFees are both above zero, or when the first payment
                // is the id 5 card, even with a deposit of 0.
                val isUsingPrepaidCard = bill1.payments.size > 0 && bill1.payments[0].id == 5
                if ((bill1.deposit > BigDecimal.ZERO && bill1.payFees > BigDecimal.ZERO) || isUsingPrepaidCard) {
                    ShopData.UserManager.bill!!.submit(this)
                } else {
                    ToastUtils.showShort("至少设置一个收款项！")
                }
            }
        }else{
            findViewById<Button>(R.id.settlement_next_btn).text = "下一步"
            findViewById<Button>(R.id.settlement_next_btn).setOnClickListener {
                // Needs a payment unless the bill holds exactly one UseCountingCard item.
                if (bill.payments.isEmpty() && !(bill.items.size == 1 && bill.items.last().sellTypeId == ShopCate.UseCountingCard.raw)) {
                    ToastUtils.showShort("至少设置一个收款项！")
                } else {
                    // 首先把所有为0的商品设置为1
                    bill.items.forEach { it.amount = if (it.amount == 0) 1 else it.amount }
                    // Shares the member card view under the transition name "member".
                    startActivity(
                            Intent(this, WaiterActivity::class.java),
                            ActivityOptions.makeSceneTransitionAnimation(this, findViewById<CardView>(R.id.settlement_member), "member").toBundle()
                    )
                }
            }
        }

        // endregion
    }

    // ==============================
    // 支付表单相关
    // ==============================

    /**
     * 选择支付项目
     * @param item 支付项目
     */
    private fun selectPayItem(item: Payment) {
        // Tapping id 5 again still deselects it, since the click handler checks membership first.
        if (singleCardMode) return
        val bill = ShopData.UserManager.bill!!
        // Remainder is the deposit minus fees already set, e.g. deposit 100 with one payment of 30
        // leaves 70.
        var remainder = bill.deposit.toDouble()
        for (payment in bill.payments) {
            remainder -= payment.fee
        }
        // 选中的时候有卡就不能选择其他项目
        if (item.id == 5) {
            singleCardMode = true
            // region 更新数据
            bill.payments.clear()
            bill.payments.add(item)
            // endregion
            payItems.forEach {
                it.fee = 0.0
            }
            return
        }
        // 有限额且剩余金额超过限额时弹出输入窗口，否则填入剩余金额
        if (item.limit > 0 && remainder > item.limit) showAmountDialog(item)
        else if (remainder > 0) {
            item.fee = remainder
            bill.payments.add(item)
        } else ToastUtils.showShort("款项已收齐")
    }

    private fun bindMemberCard() {
        MemberCardRenderer.bindReceivable(findViewById(R.id.settlement_member), ShopData.UserManager.bill!!)
    }

    /**
     * Removing the card re-enables selection of other items.
     */
    private fun deselectPayItem(item: Payment) {
        if (item.id == 5) singleCardMode = false
        item.fee = 0.0
        ShopData.UserManager.bill!!.payments.remove(item)
    }

    /**
     * 显示一个输入金额的弹窗
     * @param item 支付项目
     */
    private fun showAmountDialog(item: Payment) {
        // Excludes this item's own fee, matched by id, so editing a selected payment can reuse its
        // share: deposit 100, this item 40, another 30 gives remainder 70.
        val bill = ShopData.UserManager.bill!!
        var remainder = bill.deposit.toDouble()
        for (payment in bill.payments.filter { it.id != item.id }) {
            remainder -= payment.fee
        }
        // Prefilled with the current fee. An amount of 0 or less changes nothing and does not
        // remove the item, and an id above 10 cannot exceed its limit.
        DialogUtils.showDecimalInputDialog(this, item.typeName, "", item.fee.toString(), "") { amount: Double ->
            if (amount > remainder) ToastUtils.showShort("支付金额越界！")
            // 会员卡余额不足时不执行
            else if (item.id > 10 && amount > item.limit) ToastUtils.showShort("会员卡余额不足！")
            else if (amount > 0) {
                item.fee = amount
                if (!bill.payments.contains(item)) bill.payments.add(item)
                // Redraws rows and receivable so the new fee shows at once.
                payAdapter.notifyDataSetChanged()
                bindMemberCard()
            }
        }
    }

}
