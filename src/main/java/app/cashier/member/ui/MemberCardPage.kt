/*
 * Shows the current bill's card history as a selectable list on a member detail screen and turns
 * the chosen cards into bill items. The init block runs after all the property initializers above
 * it, so the views and the adapter already exist when it wires the list, the "划卡" and "购买时段卡"
 * buttons and the click handler. Selected cards live in _selectedCards, and the adapter reads that
 * same list to draw highlights. Both buttons write into the shared currentBill before starting
 * DiscountActivity or BuyActivity, so those screens read what this page left there.
 */
package app.cashier.member.ui

import android.app.ActivityOptions
import android.content.Intent
import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import app.adapter.BaseListAdapter
import app.buy.bill.BuyItem
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.BuyActivity
import com.dortabex.cashier.app.cashier.activity.DiscountActivity
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.colorStateList
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal
import java.util.Date

class MemberCardPage(activity: MemberDetailActivity) : MemberPage {
    private val activity = activity
    override val view: View get() {
        return _view
    }

    override val title: String get() {
        return "时段卡"
    }

    /**
     * The page is on when model 7 is active in ShopMenu, or when memberCardDao.getUnlimitedCard
     * returns any card for the bill's member at the current time.
     */
    override val isEnabled: Boolean get() {
        return ShopMenu.isModelId(7) || CApp.database.memberCardDao.getUnlimitedCard(
            UserManager.currentBill!!.memberInfo.memberId,
            Date()
        ).isNotEmpty()
    }

    /**
     * The selection is emptied in place, so the adapter's shared reference stays valid. _cards and
     * the adapter are reloaded together so that list positions keep matching _cards indexes.
     */
    override fun onResume() {
        _selectedCards.clear()
        _nextButton.backgroundTintList = colorStateList(ThemeManager.Theme.backgroundColor)
        _cards = UserManager.currentBill!!.history
        _adapter.setCards(_cards)
        _adapter.notifyDataSetChanged()
    }

    private val _view = activity.layoutInflater.inflate(R.layout.page_member_detail, null)
    /**
     * Assigned in init rather than here. The click handler indexes it by list position, so it must
     * hold the same order as the adapter's items.
     */
    private var _cards: List<MemberPocket>
    private val _selectedCards = arrayListOf<MemberPocket>()
    val _listView = _view.findViewById<ListView>(R.id.m_detail_list)

    val _addButton = _view.findViewById<Button>(R.id.m_detail_add_btn)
    val _nextButton = _view.findViewById<Button>(R.id.m_detail_next_btn)
    val _tabLayout = _view.findViewById<TabLayout>(R.id.m_detail_sub_taber)
    private var _adapter = CardAdapter()

    /**
     * With no card selected, only an alert is shown. Otherwise the bill's promotion is dropped and
     * its items are replaced, not appended, by one BuyItem per selected card in selection order;
     * for example, two picked cards give two items carrying their mpid, cardName and expireAt.
     * shopCate becomes UseTimeCard before DiscountActivity starts with the member view as the
     * shared "member" element.
     */
    private fun proceedWithCards(view: View) {
        if (_selectedCards.size == 0) {
            DialogUtils.showAlert(view.context, "请先点击选择要划的卡")
        } else {
            UserManager.currentBill!!.promotion = null
            UserManager.currentBill!!.items =
                _selectedCards.map {
                    BuyItem(
                        UserManager.activeShop!!.sid,
                        it.mpid,
                        it.cardName,
                        9999,
                        8,
                        BigDecimal.ZERO,
                        9999,
                        BigDecimal(10),
                        0,
                        it.expireAt
                    )
                }.toMutableList()
            // 时段卡的话使用 ID 8
            //單價0
            //預購單量限制9999
            UserManager.currentBill!!.shopCate = ShopCate.UseTimeCard
            val sharedView: View? = activity.findViewById(R.id.m_detail_member)
            activity.startActivity(
                Intent(activity, DiscountActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(
                    activity,
                    sharedView,
                    "member"
                ).toBundle()
            )
        }

    }

    class CardAdapter :
        BaseListAdapter() {
        var selected: List<MemberPocket> = emptyList()

        fun setCards(arr: List<MemberPocket>) {
            this.items = arr.toMutableList<Any>()
        }

        /**
         * A recycled view is reused only if it holds the card title view. A null view, or one from
         * another layout, is replaced by a freshly inflated card_card so the holder finds its
         * views.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = when {
                convertView == null -> LayoutInflater.from(parent.context)
                    .inflate(R.layout.card_card, parent, false)
                convertView.findViewById<View>(R.id.card_card_title_text) != null -> convertView
                else -> {
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.card_card, parent, false)
                }
            }

            val holder = CardViewFactory.instance.createHolder(view)
            val card = items[position] as MemberPocket
            // Highlight state comes from selected and is compared with equals, so a card redrawn
            // after scrolling keeps the look set by the click handler.
            holder.bind(card, selected.contains(card))

            return view
        }
    }

    init {
        _cards = UserManager.currentBill!!.history
        // Init components
        _tabLayout.visibility = View.GONE
        CardViewFactory.instance.setEmptyVisible(_view, _cards.isNotEmpty())
        _addButton.visibility = View.VISIBLE
        _nextButton.visibility = View.VISIBLE
        _addButton.text = "购买时段卡"
        _nextButton.text = "划卡"
        _nextButton.setOnClickListener { proceedWithCards(it) }
        // Clean bill
        UserManager.currentBill!!.promotion = null
        _selectedCards.clear()
        _nextButton.backgroundTintList = colorStateList(ThemeManager.Theme.backgroundColor)
        // Init layout
        val dp8 = SizeUtils.dp2px(8.0f)
        val layoutParams = this._listView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(dp8, dp8, dp8, 0)
        this._listView.divider = null
        this._listView.dividerHeight = SizeUtils.dp2px(5.0f)
        // Starting a purchase switches the bill to TimeCard and empties its items and promotion,
        // so nothing chosen on this page carries into BuyActivity.
        _addButton.setOnClickListener {
            UserManager.currentBill!!.shopCate = ShopCate.TimeCard
            UserManager.currentBill!!.promotion = null
            UserManager.currentBill!!.items.clear()
            val sharedView: View? = activity.findViewById(R.id.m_detail_member)
            activity.startActivity(
                Intent(activity, BuyActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(
                    activity,
                    sharedView,
                    "member"
                ).toBundle()
            )
        }
        // Assigns the same ArrayList, not a copy, so every add or remove in the click handler is
        // seen by getView.
        _adapter.selected = _selectedCards
        _adapter.setCards(_cards)
        _listView.adapter = _adapter
        // Toggles the tapped card in _selectedCards and changes only that row's tip and mask, with
        // no full refresh. The next button is tinted primaryColor while at least one card is
        // selected and backgroundColor when none are.
        _listView.onItemClickListener =
            AdapterView.OnItemClickListener { adapter, view, index, p3 ->
                val card = _cards[index]
                val holder = CardViewFactory.instance.createHolder(view)
                if (_selectedCards.contains(card)) {
                    _selectedCards.remove(card)
                    holder.tip.visibility = View.VISIBLE
                    holder.mask.visibility = View.GONE
                } else {
                    _selectedCards.add(card)
                    holder.tip.visibility = View.GONE
                    holder.mask.imageTintList = colorStateList(R.color.white)
                    holder.mask.visibility = View.VISIBLE
                }
                val nextBtn = _view.findViewById<Button>(R.id.m_detail_next_btn)
                nextBtn.backgroundTintList = if (_selectedCards.size == 0) {
                    colorStateList(ThemeManager.Theme.backgroundColor)
                } else {
                    colorStateList(ThemeManager.Theme.primaryColor)
                }
            }
    }
}
