/*
 * Shows a speed-buy screen for the account held by SessionManager: one CardTypeFragment tab per
 * permitted card type, plus a recharge dialog for the account's card. onCreate returns at once
 * when no account is current. Otherwise it picks the card types from the shop's member level,
 * whether a card is attached and whether the store user is the owner, then wires the ViewPager and
 * TabLayout to the shared fragments and tabTitles lists. onResume shows the recharge button for
 * non-prerogative cards and rebinds the member card view after a delay. A confirmed recharge
 * rewrites the current account's order as one recharge item and opens SettlementActivity.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager

import android.support.v7.app.AlertDialog
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter

import fragment.CommodityFragment as CardTypeFragment

import com.google.android.material.tabs.TabLayoutMediator
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat
import com.dortabex.cashier.extension.ViewExtensions

import ab.MemberCardBinder as MemberCardHelper

import order.OrderItem

import com.dortabex.cashier.application.BaseActivity

import kd.SessionManager

import databinding.ActivitySpeedBuyBinding

import rd.DialogHelper

import session.AppSession

import card.CardType

import java.math.BigDecimal

import kotlin.math.roundToInt

class SpeedBuyActivity: BaseActivity() {

    private lateinit var binding: ActivitySpeedBuyBinding
    /**
     * fragments and tabTitles are filled in the same loop, so index i of each refers to the same
     * card type; the pager adapter and the tab mediator both rely on that pairing.
     */
    private var fragments = mutableListOf<CardTypeFragment>()
    private var tabTitles = mutableListOf<String>()

    /**
     * Shows nothing when there is no current account or no card; a card whose source is 1 gets a
     * message dialog instead of the recharge form.
     */
    private fun showCardRechargeDialog() {
        val account = SessionManager.currentAccount()
        val card = account?.card() ?: return
        
        val sourceType = card.source()
        if (sourceType == 1) {
            DialogHelper.showMessage(this, "来自线上活动的储值卡，禁止充值")
            return
        }
        
        // 创建对话框视图
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.alert_debit_card_recharge, null)
        
        // These views are looked up before the dialog exists, so the button and show listeners
        // below capture them by closure and read their text only when they fire.
        val rechargeInput = dialogView.findViewById<TextInputEditText>(R.id.alert_debit_card_recharge_input)
        val cashBackInput = dialogView.findViewById<TextInputEditText>(R.id.alert_debit_card_cash_back_input)
        val rechargeLabel = dialogView.findViewById<TextInputLayout>(R.id.alert_debit_card_recharge_layout)
        dialogView.findViewById<TextInputLayout>(R.id.alert_debit_card_cash_back_layout).hint = "输入增送金额"
        rechargeLabel.hint = "输入充值金额"
        
        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle("充值")
            setMessage("名称：${card.name()}\n余额：${MoneyFormat.format(card.balance())}")
            setView(dialogView)
        }
        
        // Only a recharge field holding a number proceeds. An empty or unparsable field closes the
        // dialog and leaves the account unchanged. A blank or unparsable gift field becomes zero.
        alertDialog.setPositiveButton("确定") { _, _ ->
            if (rechargeInput.text?.toString()?.toBigDecimalOrNull() != null) {
                SessionManager.currentAccount()!!.setAmount(rechargeInput.text?.toString()?.toDoubleOrNull()?.roundToInt() ?: 0)
                SessionManager.currentAccount()!!.setGiftAmount((cashBackInput.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO)

                // The items are cleared before the card type, amounts and the single recharge item
                // are set, so the order that settlement receives holds only this recharge.
                SessionManager.currentAccount()!!.items().clear()
                SessionManager.currentAccount()!!.setCardType(CardType.CardRecharge)
                SessionManager.currentAccount()!!.setAmount((rechargeInput.text!!.toString().toDouble().toInt()))
                SessionManager.currentAccount()!!.setGiftAmount((cashBackInput.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO)
                // The total keeps the exact entered decimal, so "150.50" gives a total of 150.50
                // with no rounding.
                SessionManager.currentAccount()!!.setTotal(BigDecimal(rechargeInput.text!!.toString()))
                SessionManager.currentAccount()!!.setCardType(CardType.CardRecharge)
                SessionManager.currentAccount()!!.items().add(
                    OrderItem(
                        SessionManager.currentAccount()!!.shop().shopId(),
                        card.id,
                        card.name(),
                        1,
                        4,
                        BigDecimal(rechargeInput.text!!.toString()),
                        1,
                        BigDecimal(10),
                        0,
                        CardType.defaultOrderType()
                    )
                )
                
                // 跳转到 SettlementActivity
                val intent = Intent(this@SpeedBuyActivity, SettlementActivity::class.java)
                // The recharge button is passed as the shared element named "member" for the scene
                // transition into SettlementActivity.
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(
                    this@SpeedBuyActivity,
                    binding.memberTpCard.cardMemberRecharge,
                    "member"
                ).toBundle())
            }
        }
        
        alertDialog.setNegativeButton("取消", null)
        
        val dialog = alertDialog.create()
        // The listener runs once the dialog window is on screen, so the focus and keyboard
        // requests target a view that is already attached.
        dialog.setOnShowListener {
            // 显示对话框后，立即让输入框获取焦点并弹出键盘
            rechargeInput.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            
            // 全选输入框内容
            val textLength = rechargeInput.text?.length ?: 0
            // Selecting from 0 to the text length lets typing replace any existing text; an empty
            // field gives the empty range 0..0.
            rechargeInput.setSelection(0, textLength)

            // 立即尝试显示键盘
            val success = imm.showSoftInput(rechargeInput, 0)
            
            // Only one retry is made, and its result is not checked.
            if (!success) {
                // 如果立即显示失败，延迟 200ms 再试一次
                Handler(Looper.getMainLooper()).postDelayed({
                    imm.showSoftInput(rechargeInput, 0)
                }, 200)
            }
        }
        
        // 显示对话框
        dialog.show()
        
        // 设置按钮颜色
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(R.color.okColor))
        // getButton is called after show() because the dialog creates its buttons while it is
        // being shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(R.color.muted))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySpeedBuyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Every later currentAccount()!! in onCreate depends on this early return.
        if(SessionManager.currentAccount() == null) {
            onBackPressed()
            return
        }
        // Worked cases: member level 0 gives Project and Product; a level above 0 with no card
        // gives four types; a level above 0 with a card gives three. A non-owner then loses
        // Project and CountingCard, so a non-owner at level 0 sees only Product.
        var cardTypes = listOf(CardType.Project, CardType.Product)
        if(SessionManager.currentAccount()!!.shop().memberLevel() > 0) {
            cardTypes = if(SessionManager.currentAccount()?.card() == null) {
                listOf(CardType.DiscountCard, CardType.CountingCard, CardType.Project, CardType.Product)
            } else {
                listOf(CardType.Project, CardType.CountingCard, CardType.Product)
            }
        }
        if(!AppSession.current().account().store().isOwner()) {
            cardTypes =
                cardTypes.filter { t -> !listOf(CardType.Project, CardType.CountingCard).contains(t) }
        }

        cardTypes.forEach { t: CardType ->
            tabTitles.add(t.label())
            val fragment =
                CardTypeFragment()
            // The type is set before the fragment is stored, and the adapter hands out these same
            // instances.
            fragment.cardType = t
            fragments.add(fragment)
        }
        if(SessionManager.currentAccount()?.card() != null) {
            val card = SessionManager.currentAccount()!!.card()!!
            title = card.name()
            // The title extra is written onto this activity's own intent, so later reads of
            // intent's "title" see this value.
            intent.putExtra("title", "精简划储值卡消费")
        } else {
            title = "开卡/销售"
            intent.putExtra("title", "精简无卡开单")
        }
        MemberCardHelper.bindShopAccount(
            binding.memberTpCard.cardMember,
            SessionManager.currentAccount()!!.shopAccount()!!
        )
        binding.viewPager.adapter = object : FragmentStateAdapter(this@SpeedBuyActivity){
            override fun createFragment(position: Int): Fragment {
                // Returns the prebuilt instance for the position instead of building a new
                // fragment.
                return fragments[position]
            }

            override fun getItemCount(): Int {
                return fragments.size
            }
        }
        // Tab text comes from tabTitles at the same position that createFragment uses in
        // fragments.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position -> tab.text = tabTitles[position] }.attach()
    }

    override fun onResume() {
        super.onResume()
        // 如果非特权卡才显示充值按钮，若是特权卡则不显示
        val card = SessionManager.currentAccount()?.card()
        // With no card, sellTypeId is read as null, the comparison is false, and the button is
        // shown; tapping it then returns early in showCardRechargeDialog.
        val isPrerogativeCard = card?.sellTypeId == CardType.PrerogativeCard.code()
        
        if(!isPrerogativeCard) {
            // 显示充值按钮
            binding.memberTpCard.cardMemberRecharge.visibility = View.VISIBLE
            ViewExtensions.enable(binding.memberTpCard.cardMemberRecharge, true)
            
            // 设置充值回调
            binding.memberTpCard.cardMemberRecharge.setOnClickListener {
                showCardRechargeDialog()
            }
        }
        // 延迟 500ms 后刷新会员卡片
        Handler(Looper.getMainLooper()).postDelayed({
            // currentAccount() is read when the delayed task runs, 500 ms later, so the binding
            // reflects whatever account state exists at that moment.
            MemberCardHelper.bindAccount(
                binding.memberTpCard.cardMember,
                SessionManager.currentAccount()!!
            )
        }, 500)
    }
}
