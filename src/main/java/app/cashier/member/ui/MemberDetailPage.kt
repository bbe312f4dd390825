/*
 * Drives the counting-card page of the member detail screen. It lists ShopRepository.album orders
 * as cards and keeps a list of the cards the user taps. From there the user can buy a new card or
 * use the picked ones. Buying clears the album items and opens BuyActivity. Using turns each
 * picked card into a BuyItem and opens DiscountActivity. The page and its adapter share the same
 * selected list, and both actions change the shared album before launching, so the next activity
 * reads the state set here. onResume drops the selection and reloads the orders.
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
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.BuyActivity
import com.dortabex.cashier.app.cashier.activity.DiscountActivity
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal

class MemberDetailPage(private val activity: MemberDetailActivity) :
    MemberPage {
    override val title: String
        get() = "次卡"

    override val view: View =
        activity.layoutInflater.inflate(R.layout.page_member_detail, null)
    /**
     * Throws if album is null. The page is enabled when model 1 is active or the album already
     * holds orders.
     */
    override val isEnabled: Boolean
        get() = (ShopMenu.isModelId(1) || ShopRepository.album!!.orders.isNotEmpty())

    class CardAdapter : BaseListAdapter() {
        // init assigns the page's own list here by reference, so each contains check in getView
        // sees the current taps.
        var selected: List<MemberPocket> = emptyList()

        fun setCards(arr: List<MemberPocket>) {
            // Copies the list, so later changes to the caller's list show only after another
            // setCards call followed by notifyDataSetChanged.
            items = arr.toMutableList()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled view is reused only if it holds the card title view, which means it was
            // inflated from card_card. Any other view is replaced by a new inflation.
            val v: View =
                if (convertView != null && convertView.findViewById<View?>(R.id.card_card_title_text) != null) {
                    convertView
                } else {
                    val layoutInflater = LayoutInflater.from(parent.context)
                    layoutInflater.inflate(R.layout.card_card, parent, false)
                }
            val vh = CardViewFactory.createHolder(v)
            val memberCard = items[position] as MemberPocket
            // Selection is matched with contains, which relies on the equals of MemberPocket.
            vh.bind(memberCard, selected.contains(memberCard))
            return v
        }
    }

    /**
     * Each picked card becomes a BuyItem with sellTypeId 6, a zero unit price, a discount of 10
     * and frequencyLimit set to its remaining uses. For example, two picked cards replace whatever
     * items the album held with exactly two items.
     */
    private fun swipeCards(v: View) {
        if (this.selected.size == 0)
            DialogUtils.showAlert(v.context, "请先点击选择要划的卡")
        else {
            ShopRepository.album!!.promotion = null
            ShopRepository.album!!.items =
                selected.map {
                    BuyItem(
                        sid = ShopRepository.activeShop!!.sid,
                        snid = it.mpid,
                        commodity = it.cardName,
                        frequency = it.frequency,
                        sellTypeId = 6,
                        unit_price = BigDecimal.ZERO,
                        frequencyLimit = it.frequencyBalance,
                        discount = BigDecimal(10),
                        months = 0,
                        expireAt = it.expireAt
                    )
                }.toMutableList()
            // The category tells the next screen that cards are being used, as opposed to
            // CountingCard, which the buy path sets.
            ShopRepository.album!!.shopCate = ShopCate.UseCountingCard
            val view = com.blankj.utilcode.util.ActivityUtils.getTopActivity().findViewById<View>(R.id.m_detail_member)
            v.context.startActivity(
                Intent(
                    v.context,
                    DiscountActivity::class.java
                ),
                ActivityOptions.makeSceneTransitionAnimation(com.blankj.utilcode.util.ActivityUtils.getTopActivity(), view, "member")
                    .toBundle()
            )
        }
    }

    /**
     * Click positions index into this list, so it must stay in the same order as the adapter's
     * items. setCards is always given this same list.
     */
    private var cards: List<MemberPocket> = emptyList()
    private var selected: MutableList<MemberPocket> = mutableListOf()
    val list: ListView = view.findViewById(R.id.m_detail_list)
    val addButton: Button = view.findViewById(R.id.m_detail_add_btn)
    val nextButton: Button = view.findViewById(R.id.m_detail_next_btn)
    val tabs: TabLayout = view.findViewById(R.id.m_detail_sub_taber)

    private val itemClickListener: AdapterView.OnItemClickListener =
        object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                cell: View,
                position: Int,
                id: Long
            ) {
                // The holder is built over the clicked cell only to reach its tip and mask views.
                // The row is not bound again.
                val memberCard = cards[position]
                val holder = CardViewFactory.createHolder(cell)
                // Selection is shown by toggling tip and mask on the clicked cell; getView sets
                // them again when a row is bound.
                if (selected.contains(memberCard)) {
                    selected.remove(memberCard)
                    holder.tip.visibility = View.VISIBLE
                    holder.mask.visibility = View.GONE
                } else {
                    selected.add(memberCard)
                    holder.tip.visibility = View.GONE
                    holder.mask.imageTintList =
                        getColorStateList( R.color.white)
                    holder.mask.visibility = View.VISIBLE
                }
                // The next button shows the primary color only while at least one card is picked.
                // swipeCards still shows an alert if it is pressed with none picked.
                val nextBtn =view.findViewById<Button>(R.id.m_detail_next_btn)
                nextBtn.backgroundTintList=if (selected.size==0) getColorStateList(ThemeManager.backgroundColor) else getColorStateList(ThemeManager.primaryColor)
            }
        }

    private val buyClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Resets the album for a fresh counting-card purchase: the category is set, and the
            // promotion and earlier items are cleared.
            ShopRepository.album!!.shopCate = ShopCate.CountingCard
            ShopRepository.album!!.promotion = null
            ShopRepository.album!!.items.clear()
            val view = activity.findViewById<View>(R.id.m_detail_member)
            // The shared-element transition needs the member view. Without it, a plain scene
            // transition is used.
            if (view != null) {
                activity.startActivity(
                    Intent(activity, BuyActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(activity, view, "member")
                        .toBundle()
                )
            } else {
                activity.startActivity(
                    Intent(activity, BuyActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(activity)
                        .toBundle()
                )
            }
        }
    }

    /**
     * Assigned in init after selected is handed over, so getView never runs with an unset
     * selection.
     */
    private val adapter: CardAdapter

    /**
     * The views used here come from property initializers declared above init, which run first.
     * Moving init above them would leave those views unset.
     */
    init {
        tabs.visibility = View.GONE
        cards = ShopRepository.album!!.orders
        CardViewFactory.setEmptyVisible(
            view,
            cards.isNotEmpty()
        )
        addButton.visibility=View.VISIBLE
        nextButton.visibility=View.VISIBLE
        addButton.text = "购买新次卡"
        addButton.setOnClickListener(buyClickListener)
        nextButton.text = "划卡"
        nextButton.setOnClickListener { v -> swipeCards(v) }
        ShopRepository.album!!.promotion = null
        selected.clear();
        nextButton.backgroundTintList=getColorStateList(ThemeManager.backgroundColor)
        list.onItemClickListener = itemClickListener
        // Gives the list an 8dp margin on the left, top and right, with none at the bottom. The
        // 5dp divider height on a null divider only spaces the rows apart.
        val offset = com.blankj.utilcode.util.SizeUtils.dp2px(8f)
        ((list).layoutParams as ViewGroup.MarginLayoutParams).setMargins(
            offset,
            offset,
            offset,
            0
        )
        list.divider = null
        list.dividerHeight = com.blankj.utilcode.util.SizeUtils.dp2px(5f)
        adapter = CardAdapter()
        adapter.selected = selected
        adapter.setCards(cards)
        list.adapter = adapter
    }

    /**
     * Runs when the page comes back, for example after BuyActivity or DiscountActivity. Because
     * the selection is cleared before notifyDataSetChanged, every visible row is bound again with
     * its tip showing and its mask hidden.
     */
    override fun onResume() {
        selected.clear()
        nextButton.backgroundTintList=getColorStateList(ThemeManager.backgroundColor)
        cards = ShopRepository.album!!.orders
        adapter.setCards(cards)
        adapter.notifyDataSetChanged()
    }

}
