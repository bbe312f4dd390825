/*
 * Shows the current member's stored-value cards as one page of the member detail screen and turns
 * taps into buying, spending, scope-editing or recharge flows. Card rows come from the local
 * member card DAO for the member on the shared ShopObject.album, are optionally filtered, and are
 * pushed into CardAdapter. Each action works by changing fields on that shared album (use, items,
 * shopCate, integral, payFees, cashBack) and then starting another activity, which gets no intent
 * extras and so must read the prepared album. When the cash-back category is enabled and the
 * member has no such card, the first load submits a PrepaidCard request and appends the synced
 * card if it succeeds.
 */
package app.cashier.member.ui

import android.app.ActivityOptions
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.PopupMenu
import app.buy.bill.BuyItem
import app.adapter.BaseListAdapter
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.BuyActivity
import com.dortabex.cashier.app.cashier.activity.DebitCardBuyActivity
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.cashier.activity.SettlementActivity
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository as ShopObject
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyNumberString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal

class StoredValueCardPage(
    private val activity: MemberDetailActivity
) : MemberPage {
    
    /**
     * Inflated without a parent. It is declared before the view fields below so that it already
     * exists when their initializers call findViewById on it.
     */
    override val view: View = activity.layoutInflater.inflate(R.layout.page_member_detail, null)
    /**
     * ensureLoaded returns early while this is true. It is set only while a cash-back card request
     * is in flight and is cleared in that request's callback, so no second request starts
     * meanwhile; at all other times each call reloads.
     */
    private var loaded: Boolean = false
    val listView: ListView = view.findViewById(R.id.m_detail_list)
    val addButton: Button = view.findViewById(R.id.m_detail_add_btn)
    val nextButton: Button = view.findViewById(R.id.m_detail_next_btn)
    val tabLayout: TabLayout = view.findViewById(R.id.m_detail_sub_taber)
    /**
     * Replaced with a new list, never changed in place, on each reload or after a card is created.
     */
    private var pockets: List<MemberPocket> = emptyList()
    /**
     * Assigned in init after ensureLoaded has run, not at declaration.
     */
    private val adapter: CardAdapter
    
    /**
     * Read once when the page is built, so later changes to the category are not seen by this
     * page.
     */
    private val hasCashBackCard: Boolean = ShopMenu.isCateEnabled(ShopCate.CashBackCard.raw)

    /**
     * Starts a fresh purchase: DiscountCard category, no card in use, no items and integral 0,
     * then opens BuyActivity.
     */
    private val rechargeClickListener = View.OnClickListener {
        ShopObject.album!!.shopCate = ShopCate.DiscountCard
        ShopObject.album!!.use = null
        ShopObject.album!!.items.clear()
        ShopObject.album!!.integral = 0
        // 转到购买
        // start buy activity
        val memberView = activity.findViewById<View>(R.id.m_detail_member)
        // The member header is passed as a shared element under the name "member", as in every
        // other transition on this page.
        activity.startActivity(
            Intent(
                activity,
                BuyActivity::class.java
            ), ActivityOptions.makeSceneTransitionAnimation(
                activity,
                memberView,
                "member"
            ).toBundle()
        )
    }
    
    /**
     * Selects the tapped card as album.use and clears items and appointed before the popup shows.
     * Menu ids 0, 1 and 2 match the branches in handleMenuItem.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        ShopObject.album!!.use = pockets[position]
        ShopObject.album!!.items.clear()
        ShopObject.album!!.appointed.clear()
        val menu = PopupMenu(view.context, view)
        menu.menu.add(0, 0, 0, "划储值卡消费")
        menu.menu.add(0, 1, 1, "修改划卡范围")
        // The recharge entry (id 2) is left out for cards whose sellTypeId is 15.
        if (pockets[position].sellTypeId != 15)
            menu.menu.add(0, 2, 2, "储值卡充值")
        menu.setOnMenuItemClickListener { i ->
            handleMenuItem(i,view)
            // Returning true marks the click as handled.
            true
        }
        menu.show()
    }

    /**
     * Clearing album.use on entry means no card picked on an earlier screen stays selected for
     * this page's actions.
     */
    init {
        ensureLoaded()
        tabLayout.visibility = View.GONE
        addButton.visibility = View.VISIBLE
        nextButton.visibility = View.GONE
        addButton.text = "储值卡开卡"
        addButton.setOnClickListener(rechargeClickListener)
        // 进入时清除当前使用的卡
        ShopObject.album!!.use = null
        
        // Margins of 8dp on the left, top and right and none at the bottom. The list dividers are
        // replaced by a 5dp empty gap.
        val margin = com.blankj.utilcode.util.SizeUtils.dp2px(8f)
        (listView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin, margin, margin, 0)
        listView.divider = null
        listView.dividerHeight = com.blankj.utilcode.util.SizeUtils.dp2px(5f)
        
        adapter = CardAdapter()
        
        // 快速进入菜单
        listView.onItemClickListener = itemClickListener
        
        adapter.setData(pockets)
        listView.adapter = adapter
    }

    override val title: String
        get() = "储值卡"

    /**
     * Re-reads the DAO on each resume unless a card request is pending, so cards changed while
     * another activity was on top show up again.
     */
    override fun onResume() {
        ensureLoaded()
        adapter.setData(pockets)
        adapter.notifyDataSetChanged()
    }

    /**
     * True when any shop menu belongs to a PrepaidCard category or the member already holds at
     * least one card. It uses whatever pockets holds at call time.
     */
    override val isEnabled: Boolean get() {
        return ShopMenu.menusOf(PrepaidCard.cates().toList()).isNotEmpty() || pockets.isNotEmpty()
    }

    /**
     * Always reloads from the DAO when called. The creation branch runs only if the cash-back
     * category is on and no loaded card has the CashBackCard sellTypeId.
     */
    private fun ensureLoaded() {
        if (loaded) {
            return
        }
        reloadPockets()
        if (hasCashBackCard) {
            val cb = pockets.find { it.sellTypeId == ShopCate.CashBackCard.raw }
            if (cb == null) {
                loaded = true
                // 正在加载
                val hud = com.kaopiz.kprogresshud.KProgressHUD(activity).also { it.show() }
                // 创建卡片
                val card = PrepaidCard(ShopObject.album!!)
                // A code of 0 counts as success. On any other code only a toast is shown and the
                // list is left as it was.
                card.submit { code, _ ->
                    // HUD dismiss
                    hud.dismiss()
                    // 结果判断
                    if (code == 0) {
                        // 成功
                        val prepaidCard = card.syncPocket()
                        if (prepaidCard != null) {
                            // A new list is built rather than adding to the current one, which
                            // keeps the replace-only rule for pockets.
                            pockets = pockets.toMutableList().apply {
                                add(prepaidCard)
                            }.toList()
                            adapter.setData(pockets)
                            adapter.notifyDataSetChanged()
                            DialogUtils.showSuccessHud(activity)
                        }
                    } else {
                        // 失败
                        ToastUtils.showShort("初始返额卡失败，请重试！")
                    }
                    // These run on both success and failure, so the empty view and adapter always
                    // match pockets after the request ends.
                    CardViewFactory.setEmptyVisible(view, pockets.isNotEmpty())
                    loaded = false
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Example filter when the cash-back category is off: a cash-back card with balance 0.005 is
     * dropped and one with 0.02 is kept; cards of every other type are always kept. A cash-back
     * card with a null moneyBalance throws here.
     */
    private fun reloadPockets() {
        // 取得全部的卡
        pockets = CApp.database.memberCardDao
            .getMemberCard(ShopObject.album!!.memberInfo.mid)
        if (!hasCashBackCard) {
            // 清除余额已用完的返额卡
            val ret = mutableListOf<MemberPocket>()
            for (card in pockets) {
                LogUtils.d(card.mpid, card.sellTypeId, card.cardName)
                if (card.sellTypeId == ShopCate.CashBackCard.raw) {
                    if (card.moneyBalance!!.toDouble() > 0.01) ret.add(card)
                } else
                    ret.add(card)
            }
            pockets = ret
        }
        // The flag passed here is whether any cards remain after filtering.
        CardViewFactory.setEmptyVisible(view, pockets.isNotEmpty())
    }

    /**
     * setData copies the list into a new MutableList<Any?>, so later changes to the caller's list
     * do not reach the adapter.
     */
    class CardAdapter : BaseListAdapter() {
        fun setData(arr: List<MemberPocket>) {
            super.setItems(arr.toMutableList<Any?>())
        }

        /**
         * A recycled view is reused only if it contains card_card_title_text; otherwise card_card
         * is inflated. A holder is created on every call, not cached, and each item is cast to
         * MemberPocket.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view != null) {
                val temp = view.findViewById<View>(R.id.card_card_title_text)
                if (temp == null) {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.card_card, parent, false)
                }
            } else {
                view = LayoutInflater.from(parent.context).inflate(R.layout.card_card, parent, false)
            }

            val viewHolder = CardViewFactory.createHolder(view!!)
            val card = getItems()[position] as MemberPocket

            viewHolder.bind(card)
            return view
        }
    }
    
    /**
     * Every branch relies on album.use having been set by itemClickListener just before the popup
     * was shown.
     */
    private fun handleMenuItem(i:MenuItem,view:View) {
        when (i.itemId) {
            0 -> {
                consumeDebitCard(activity)
            }
            1 -> {
                // With no selected card, id 1 does nothing. Otherwise the card becomes
                // ShopMenu.currentDebitCard and DebitCardActivity opens; any exception, including
                // one from PrepaidCard, only shows its message in a toast.
                val card = ShopObject.album?.use
                if (card == null) {  return }
                try {
                    ShopMenu.currentDebitCard = PrepaidCard(card)
                    // The shared element is looked up on the top activity, not on this page's
                    // activity.
                    val memberView=com.blankj.utilcode.util.ActivityUtils.getTopActivity().findViewById<View>(R.id.m_detail_member)
                    view.context.startActivity(
                        Intent(view.context,DebitCardActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(com.blankj.utilcode.util.ActivityUtils.getTopActivity(),memberView,
                            "member").toBundle()
                    )
                } catch (e1:Exception) {
                    ToastUtils.showShort(e1.message)
                }
            }
            2 -> {
                // 储值卡充值
                val member = ShopObject.album!!.use!!
                // Cash-back cards go to a separate dialog that also asks for a bonus amount.
                if (member.sellTypeId==ShopCate.CashBackCard.raw) {
                    // 返额充值对话框
                    showRechargeDialog(activity)
                    return
                }
                val bill = ShopObject.album!!
                val hint = "名称：${member.cardName}\n余额：${member.moneyBalance?.toMoneyNumberString() }"
                DialogUtils.showDecimalInputDialog(view.context,"充值金额",hint,"请填写充值金额","") { v->
                    if (v<=0) return@showDecimalInputDialog

                    bill.items.clear()
                    bill.shopCate = ShopCate.CardRecharge
                    // integral keeps only the whole part, for example 99.9 gives 99, while payFees
                    // is built from the text form and stays 99.9.
                    bill.integral = v.toInt()
                    bill.payFees = BigDecimal(v.toString())
                    // The bill holds one item for the active shop's sid and the card's mpid and
                    // name.
                    bill.items.add(
                        BuyItem(
                            ShopObject.activeShop!!.sid,
                            member.mpid,
                            member.cardName,
                            1,
                            4,
                            BigDecimal(v.toString()),
                            1, BigDecimal(10), 0
                        )
                    )
                    // With the member header present on the top activity it is used as the shared
                    // element; without it, a plain scene transition is used.
                    var memberView=com.blankj.utilcode.util.ActivityUtils.getTopActivity().findViewById<View>(R.id.m_detail_member)
                    if (memberView!=null) {
                        view.context.startActivity(Intent(view.context,
                            SettlementActivity::class.java),ActivityOptions.makeSceneTransitionAnimation(
                            com.blankj.utilcode.util.ActivityUtils.getTopActivity(),memberView,"member").toBundle())
                    }
                    else
                        view.context.startActivity(Intent(view.context,
                            SettlementActivity::class.java),ActivityOptions.makeSceneTransitionAnimation(
                            com.blankj.utilcode.util.ActivityUtils.getTopActivity()).toBundle())
                }
            }
        }
    }
    
    // region
    // 消费储值卡
    private fun consumeDebitCard(activity: MemberDetailActivity) {
        // album.use!! throws if no card is selected. That exception and any from PrepaidCard are
        // caught below and shown as a toast.
        try {
            val member = ShopObject.album!!.use!!
            val card = PrepaidCard(member)
            // The same card is set as the album's promotion and pay channel and as
            // ShopMenu.currentDebitCard before either branch runs.
            ShopObject.album?.promotion = member
            ShopObject.album?.payChannel = card
            ShopMenu.currentDebitCard = card
            // When the card lists items that can be spent, the category switches to Project and
            // the swipe screen opens. Otherwise the user is offered the scope settings.
            if (card.items.size > 0) {
                // 有可用项目，转到划卡界面
                ShopObject.album!!.shopCate = ShopCate.Project
                val temp = activity.findViewById<View>(R.id.m_detail_member)
                activity.startActivity(
                    Intent(
                        activity,
                        DebitCardBuyActivity::class.java
                    ), ActivityOptions.makeSceneTransitionAnimation(
                        activity,
                        temp,
                        "member"
                    ).toBundle()
                )
            } else {
                // 没有可用项目，提示用户去指定
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("无法消费")
                builder.setMessage("检测到此卡没有指定可消费的内容。要不要现在就指定？")
                builder.setNegativeButton("以后再说", null)
                // Opens DebitCardActivity with currentDebitCard already pointing to this card.
                builder.setPositiveButton("前住设置") { _, _ ->
                    // 打开储值卡设置
                    val temp = activity.findViewById<View>(R.id.m_detail_member)
                    activity.startActivity(
                        Intent(
                            activity,
                            DebitCardActivity::class.java
                        ), ActivityOptions.makeSceneTransitionAnimation(
                            activity,
                            temp,
                            "member"
                        ).toBundle()
                    )
                }
                // getButton is called only after show, because AlertDialog buttons do not exist
                // until the dialog is shown.
                val dialog = builder.show()
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(ThemeManager.alternatePrimaryColor))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showShort(e.message)
        }
    }

    /**
     * Recharge dialog for cash-back cards, with one field for the paid amount and one for the
     * bonus. The current balance comes from album.use, which must be set and have a non-null
     * moneyBalance.
     */
    private fun showRechargeDialog(activity: MemberDetailActivity) {
        val inflater = LayoutInflater.from(activity)
        val dialogView = inflater.inflate(R.layout.alert_debit_card_recharge, null)

        // 获取对话框中的控件
        val et1 = dialogView.findViewById<TextInputEditText>(R.id.alert_debit_card_recharge_input)
        val et2 = dialogView.findViewById<TextInputEditText>(R.id.alert_debit_card_cash_back_input)
        (dialogView.findViewById<View>(R.id.alert_debit_card_recharge_layout)as TextInputLayout).hint="输入充值金额"
        (dialogView.findViewById<View>(R.id.alert_debit_card_cash_back_layout)as TextInputLayout).hint="输入增送金额"

        // 创建并显示对话框
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("返额储值卡充值")
        builder.setMessage("当前余额：${ShopObject.album!!.use!!.moneyBalance!!.toMoneyNumberString()}")
        builder.setView(dialogView)

        builder.setPositiveButton("确定") { _, _ ->
            if (!et1.text.isNullOrEmpty()) {
                ShopObject.album!!.integral = Integer.parseInt(et1.text.toString())
                // Bonus text that is blank or not a number becomes zero; for example "abc" gives 0
                // and "5.5" gives 5.5.
                ShopObject.album!!.cashBack=(et2.text?.toString()?:"0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                val pocket = ShopObject.album!!.use!!
                ShopObject.album!!.items.clear()
                ShopObject.album!!.shopCate = ShopCate.CardRecharge
                ShopObject.album!!.integral = Integer.parseInt(et1.text.toString())
                ShopObject.album!!.cashBack=(et2.text?.toString()?:"0").toBigDecimalOrNull() ?: BigDecimal.ZERO
                // integral and payFees come from the same text, so "100" gives integral 100 and
                // payFees 100.
                ShopObject.album!!.payFees = BigDecimal(et1.text.toString())
                ShopObject.album!!.items.add(
                    BuyItem(
                        ShopObject.album!!.memberInfo.sid,
                        pocket.mpid,
                        pocket.cardName,
                        1,
                        4,
                        BigDecimal(et1.text.toString()), 1, BigDecimal(10), 0
                    )
                )
                var memberView=activity.findViewById<View>(R.id.m_detail_member)
                if (memberView!=null) {
                    activity.startActivity(Intent(activity,
                        SettlementActivity::class.java),ActivityOptions.makeSceneTransitionAnimation(
                        activity,memberView,"member").toBundle())
                }
                else
                    activity.startActivity(Intent(activity,
                        SettlementActivity::class.java),ActivityOptions.makeSceneTransitionAnimation(
                        activity).toBundle())
            }
        }
        builder.setNegativeButton("取消", null)

        val dialog = builder.create()

        // On show, focuses the recharge field, selects its text and asks for the keyboard. If
        // showSoftInput returns false, it asks once more after 200ms.
        dialog.setOnShowListener {
            et1.requestFocus()

            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            et1.setSelection(0, et1.text?.length?:0)
            if (!imm.showSoftInput(et1, 0))
            {
                Handler().postDelayed({
                    imm.showSoftInput(et1, 0)

                }, 200)
            }
        }

        dialog.show()
        // Button colours are set after show for the same reason as in consumeDebitCard.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }
    // endregion
}
