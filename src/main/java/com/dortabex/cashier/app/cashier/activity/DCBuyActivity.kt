/*
 * Lets the cashier spend from the member card held by the current session order. The screen shows
 * one tab page per card type the card may be used for, plus a trailing '+' tab that opens a
 * type-setting screen. onCreate checks the order, binds the member and order views, and links the
 * tabs to the pager. rebuildTabs runs on every resume and after the types change, and recreates
 * the pages so that tab index and page index stay equal. Scheme and discount edits are written
 * into the shared card config and submitted through reconnectStatus(...).submit; if the submit
 * fails, they are rolled back from a backup. Recharge turns the order into a recharge order and
 * opens SettlementActivity.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import android.support.v7.app.AlertDialog
import android.support.v4.app.Fragment
import com.dortabex.cashier.extension.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import session.AppSession
import ab.MemberCardBinder as CardBinder
import card.CardType
import card.CardTypeChecker
import com.blankj.utilcode.util.LogUtils
import com.google.android.material.tabs.TabLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.debitcard.DebitCardSetTypeActivity
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat
import com.dortabex.cashier.extension.ViewExtensions
import databinding.ActivityDcBuyBinding
import db.AccountRecord
import nd.AlertDialogBuilder
import fragment.CommodityFragment
import fragment.ServiceFragment
import rd.DialogHelper
import com.dortabex.cashier.application.BaseActivity
import java.math.BigDecimal
import cc.ServiceConfig
import page.TabItem
import kd.SessionManager
import com.dortabex.cashier.extension.registerForActivityResult

class DCBuyActivity : BaseActivity() {
    /**
     * onCreate replaces this with a config built from the order's card; the menu, the recharge
     * record and the type screen all read from it.
     */
    private var card: ServiceConfig = ServiceConfig(CardType.DiscountCard)
    /**
     * This is the same object as the order's card. While it is null, computeAvailableTypes returns
     * an empty list.
     */
    private var member: MemberData.Card? = null
    /**
     * These are the candidate types, in tab order. In service mode the tabs are a filtered subset
     * of this list.
     */
    private val types =
        listOf(CardType.Project, CardType.Product, CardType.CountingCard, CardType.TimeCard)
    /**
     * Index i is the page for tab i and for pager item i. The trailing '+' tab has no entry here,
     * so this list is one shorter than the tab count.
     */
    private val pages: MutableList<TabItem> = ArrayList()
    lateinit var binding: ActivityDcBuyBinding
    /**
     * In service mode, a type is kept only if its scheme is supported and the member's typeCodes
     * contain its code. For example, if the codes cover Project and TimeCard and both are
     * supported, the result is [Project, TimeCard]. Outside service mode, only Product can survive
     * the filter.
     */
    private fun computeAvailableTypes(): List<CardType> {
        val m = member ?: return emptyList()
        val schemeSupported = if (AppSession.current().shop().config().isServiceMode()) {
            types.filter { CardTypeChecker.isSchemeSupported(it) }
                .filter { m.typeCodes().contains(it.code()) }
        } else {
            // 非服务模式：仅包含 Product
            listOf(CardType.Product).filter { CardTypeChecker.isSchemeSupported(it) }
        }
        // The fallback makes sure the result is empty only when member is null: Project in service
        // mode, Product otherwise.
        return schemeSupported.ifEmpty {
            listOf(if (AppSession.current().shop().config().isServiceMode()) CardType.Project else CardType.Product)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDcBuyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A shop id of 0, a missing order or a missing card ends the screen before the non-null
        // assertions below can run.
        if (AppSession.current().shop().id() == 0 || SessionManager.currentOrder() == null || SessionManager.currentOrder()!!.card() == null) {
            this.finish()
            return
        }

        card = ServiceConfig(SessionManager.currentOrder()!!.card()!!)
        member = SessionManager.currentOrder()!!.card()!!
        title = card.name()
        intent.putExtra("title", "划储值卡消费")
        CardBinder.bindMember(binding.memberTpCard.cardMember, SessionManager.currentOrder()!!.member()!!)
        CardBinder.bindOrder(binding.memberTpCard.cardMember, SessionManager.currentOrder()!!)
        // Prerogative cards get no recharge button. Every other type enables it and opens the
        // recharge dialog.
        if (card.cardType() != CardType.PrerogativeCard) {
            ViewExtensions.setEnabledStyle(binding.memberTpCard.cardMemberRecharge, true)
            binding.memberTpCard.cardMemberRecharge.visibility = View.VISIBLE
            binding.memberTpCard.cardMemberRecharge.setOnClickListener {
                showRechargeDialog()
            }
        }

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The position check breaks the loop with the page callback. selectTab from
                // onPageSelected re-enters here, but by then the tab position already equals
                // currentItem.
                if (tab != null && tab.position != binding.viewPager.currentItem) {
                    val types = computeAvailableTypes()
                    LogUtils.i(tab.position, types.size, types)
                    // rebuildTabs appends the '+' tab after one tab per available type, so its
                    // position equals the list size. With [Project, TimeCard], the '+' tab sits at
                    // position 2.
                    if (tab.position == types.size) {
                        // Click on the trailing '+' tab
                        LogUtils.i(card.schemes())
                        // The current card config travels as "svc". The result comes back as a
                        // config whose schemes replace the card's.
                        setTypeLauncher.launch(
                            Intent(
                                this@DCBuyActivity,
                                DebitCardSetTypeActivity::class.java
                            )
                                .putExtra("svc", card)
                                .putExtra("full", true)
                        )
                    } else {
                        binding.viewPager.currentItem = tab.position
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        // This keeps the tab strip in step when the user swipes the pager instead of tapping a
        // tab.
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.tabLayout.selectTab(binding.tabLayout.getTabAt(position))
            }
        })
    }

    /**
     * The launcher is created as a field initializer, so it exists before onCreate runs.
     */
    private val setTypeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == RESULT_OK) {
                if (it.data?.getSerializableExtra("svc") is ServiceConfig) {
                    val sc = it.data?.getSerializableExtra("svc") as ServiceConfig
                    // The old schemes are kept so the card can be restored if the server submit
                    // fails.
                    val schemeOrganizedBak = card.schemes()
                    card.setSchemes(sc.schemes())
                    LogUtils.i(card.schemes())
                    showLoading()
                    // Tabs are rebuilt only after a successful submit, because the member's type
                    // codes decide which tabs appear.
                    card.reconnectStatus(AppSession.current(), member!!).submit(member!!) { success ->
                        LogUtils.i(member!!.typeCodes())
                        if (!success) {
                            card.setSchemes(schemeOrganizedBak)
                            loadingFailed()
                        } else {
                            rebuildTabs()
                            loadingDone()
                        }
                    }
                }

            }
        }

    /**
     * Only discount and prerogative cards get the one-tap discount text item.
     */
    override fun  onCreateOptionsMenu(menu: Menu): Boolean {
        // 折扣卡或特权卡添加菜单项：一键折扣
        if (listOf(
                CardType.DiscountCard,
                CardType.PrerogativeCard
            ).contains(card.cardType())
        ) {
            addTextMenu(menu, "一键折扣")
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        if (item?.itemId == R.id.action_text_btn) {
            showDiscountMenu()
            true
        } else super.onOptionsItemSelected(item)

    private fun showDiscountMenu() {
        // Discounts apply only to the item lists of Project and Product pages. Counting and time
        // card pages are ServiceFragments and are refused here.
        if (pages[binding.viewPager.currentItem] !is CommodityFragment) {
            DialogHelper.showMessage(this, "该类型不支持此操作")
            return
        }
        AlertDialogBuilder(this)
            .addItem("一键设置折扣") { showDiscountDialog() }
            .addItem("一键取消折扣") { clearDiscounts() }
            .build().show()
    }

    private fun showDiscountDialog() {
        // The safe cast returns quietly if the current page is not a CommodityFragment.
        val frag = pages[binding.viewPager.currentItem] as? CommodityFragment ?: return
        DialogHelper.inputNumberWithConfirm(this, "设置折扣", "0 ～ 100 之间") { ok, percent ->
            if (!ok) return@inputNumberWithConfirm
            val backup = card.discounts()
            // Only values strictly between 0 and 100 are applied. For example, 85 sets 85 on each
            // selected item, while 0 or 100 changes nothing, although the submit below still runs.
            if (percent > 0 && percent < 100) {
                frag.selectedItems().forEach { card.setDiscount(it, percent) }
            }
            val m = member ?: return@inputNumberWithConfirm
            card.reconnectStatus(AppSession.current(), m).submit(m) { success ->
                if (success) {
                    // On success, the order's card is refreshed from the member before the page
                    // redraws.
                    SessionManager.currentOrder()!!.updateCard(m)
                    frag.refresh()
                    loadingDone()
                } else {
                    card.restoreDiscounts(backup)
                    loadingFailed()
                }
            }
        }
    }

    private fun clearDiscounts() {
        val frag = pages[binding.viewPager.currentItem] as? CommodityFragment ?: return
        // The discounts are backed up before removal so a failed submit can put them back.
        val backup = card.discounts()
        // 移除所有折扣
        frag.selectedItems().forEach { card.removeDiscount(it) }
        showLoading()
        val m = member ?: return
        card.reconnectStatus(AppSession.current(), m).submit(m) { success ->
            if (success) {
                frag.refresh()
                loadingDone()
            } else {
                card.restoreDiscounts(backup)
                loadingFailed()
            }
        }
    }

    /**
     * Pages are recreated on every resume, so they reflect any change made while another screen
     * was in front.
     */
    override fun onResume() {
        super.onResume()
        rebuildTabs()
    }

    private fun showRechargeDialog() {
        if (SessionManager.currentOrder() == null || SessionManager.currentOrder()!!.card() == null) {
            return
        }
        val carddata = SessionManager.currentOrder()!!.card()!!
        // Source 1 marks cards from online activities, which this dialog refuses to recharge.
        if (carddata.source() == 1) {
            DialogHelper.showMessage(this, "来自线上活动的储值卡，禁止充值")
            return
        }
        val alertView = LayoutInflater.from(this).inflate(R.layout.alert_debit_card_recharge, null)
        val rechargeInput = alertView.findViewById<TextInputEditText>(R.id.alert_debit_card_recharge_input)
        val cashBackInput = alertView.findViewById<TextInputEditText>(R.id.alert_debit_card_cash_back_input)
        alertView.findViewById<TextInputLayout>(R.id.alert_debit_card_recharge_layout).hint = "输入充值金额"
        alertView.findViewById<TextInputLayout>(R.id.alert_debit_card_cash_back_layout).hint = "输入增送金额"

        val alert = AlertDialog.Builder(this)
            .setTitle("充值")
            .setMessage("名称：${carddata.name()}\n余额：${MoneyFormat.format(carddata.balance())}")
            .setView(alertView)
            .setPositiveButton("确定") { _, _ ->
                if (rechargeInput.text.isNullOrEmpty()) return@setPositiveButton
                val schemeOrderata = SessionManager.currentOrder()!!
                // The amount is truncated to an Int through Double. For example, "12.5" becomes
                // 12, while the price set below keeps 12.5.
                schemeOrderata.setAmount(rechargeInput.text!!.toString().toDouble().toInt())
                // The gift amount falls back to zero when the field is blank or not a number. An
                // empty string yields null from toBigDecimalOrNull, which becomes BigDecimal.ZERO.
                SessionManager.currentOrder()!!.setGiftAmount(
                    (cashBackInput.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                )
                val order = SessionManager.currentOrder()!!
                val price = rechargeInput.text!!.toString()
                // Previous records are cleared so that the recharge record added below is the only
                // record on the order.
                order.records().clear()
                order.setType(CardType.CardRecharge)
                order.setAmount(rechargeInput.text!!.toString().toDouble().toInt())
                order.setGiftAmount(
                    (cashBackInput.text?.toString() ?: "0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                )
                order.setPrice(BigDecimal(price))
                order.setType(CardType.CardRecharge)
                // This single record carries the card id, name and type code, and its balance
                // equals the recharge price. The numeric codes are passed unchanged.
                order.records().add(
                    AccountRecord(
                        OrderId = order.info().id(),
                        CardId = carddata.id,
                        CardName = carddata.name(),
                        Num = 1,
                        PayMode = 4,
                        Balance = BigDecimal(price),
                        RecordType = 1,
                        Discount = BigDecimal(10),
                        CanRefund = 0,
                        Type = card.typeCode()
                    )
                )
                // The member card view is shared under the name "member" for the transition into
                // settlement.
                startActivity(
                    Intent(this, SettlementActivity::class.java), ActivityOptions
                        .makeSceneTransitionAnimation(this, binding.memberTpCard.cardMember, "member").toBundle())

            }
            .setNegativeButton("取消", null)
            .create()

        // Focus and the full-text selection are set once the dialog is visible, so typing replaces
        // any existing value.
        alert.setOnShowListener {
            // 强制获取焦点并显示键盘
            rechargeInput.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            rechargeInput.setSelection(0, rechargeInput.text?.length ?: 0)
            val shown = imm.showSoftInput(rechargeInput, 0)
            // If the keyboard refuses to open, one more attempt is posted to the main looper after
            // 200 ms.
            if (!shown) {
                // 再次尝试
                Handler(Looper.getMainLooper()).postDelayed({ imm.showSoftInput(rechargeInput, 0) }, 200)
            }
        }
        alert.show()
        // getButton returns the dialog buttons only after show(), which is why the colors are set
        // here.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorUtils.getColor(R.color.okColor))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorUtils.getColor(R.color.muted))
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun rebuildTabs() {
        // Both tabs and pages are rebuilt from the same type list. The fallback here repeats the
        // one in computeAvailableTypes for the case where member is null.
        val currentTypes = computeAvailableTypes().ifEmpty { if (AppSession.current().shop().config().isServiceMode()) listOf(
            CardType.Project) else listOf(CardType.Product) }
        // 清空并重建 Tabs 与页面
        binding.tabLayout.removeAllTabs()
        pages.clear()
        // Project and Product types get item-list pages; any other type gets a ServiceFragment.
        // Each page's tab is added in the same order.
        currentTypes.forEach { type ->
            if (listOf(CardType.Project, CardType.Product).contains(type)) {
                val frag = CommodityFragment()
                frag.setType(type)
                frag.setTabTitle(type.title())
                pages.add(frag)
            } else {
                val frag = ServiceFragment()
                frag.setType(type)
                frag.setTabTitle(type.title())
                pages.add(frag)
            }
            binding.tabLayout.addTab(binding.tabLayout.newTab().setText(type.title()))
        }
        // The '+' tab is added last and has no page behind it. onTabSelected detects it by its
        // position.
        binding.tabLayout.addTab(binding.tabLayout.newTab().setIcon(R.mipmap.add_black))
        // A new adapter is installed on every rebuild. Its count is pages.size, so the pager
        // cannot scroll to the '+' tab.
        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = pages.size
            override fun createFragment(position: Int): Fragment = pages[position] as Fragment
        }
    }
}
