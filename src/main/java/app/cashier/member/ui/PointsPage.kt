/*
 * Shows the current checkout's member packages as cards in a list. Tapping a card makes it the
 * checkout's selected pocket, empties the checkout items, marks the checkout as a redeem and opens
 * RedeemActivity with a shared-element transition on the member view. The list is a snapshot taken
 * at construction and re-read in onResume. Clicks index into that same snapshot, so pockets and
 * the adapter must be updated together.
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
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository.UserManager
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.cashier.activity.RedeemActivity
import com.dortabex.cashier.app.shop.model.ShopCate

class PointsPage(private val activity: MemberDetailActivity) : MemberPage {
    override val view = activity.layoutInflater.inflate(R.layout.page_member_detail, null)
    /**
     * Throws if no checkout is active, so the page must be built only after one exists.
     */
    private var pockets = UserManager.currentCheckout()!!.packages
    private val adapter = PointsAdapter()

    val listView: ListView = view.findViewById(R.id.m_detail_list)

    val addButton: Button = view.findViewById(R.id.m_detail_add_btn)
    val nextButton: Button = view.findViewById(R.id.m_detail_next_btn)
    val tabLayout: TabLayout = view.findViewById(R.id.m_detail_sub_taber)

    /**
     * The position indexes pockets directly, which lines up with the rows because the adapter was
     * filled from this same list.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val pocket = pockets[position]
        UserManager.currentCheckout()!!.pocket = pocket

        val items = UserManager.currentCheckout()!!.items

        // The redeem flow starts with an empty item list, whatever was chosen earlier.
        items.clear()

        UserManager.currentCheckout()!!.shopCate = ShopCate.Redeem

        val sharedView = activity.findViewById<View>(R.id.m_detail_member)
        activity.startActivity(
            Intent(activity, RedeemActivity::class.java),
            ActivityOptions.makeSceneTransitionAnimation(activity, sharedView, "member").toBundle()
        )
    }

    init {
        //set tabs to invisible
        tabLayout.visibility = View.GONE
        CardViewFactory.instance.setEmptyVisible(view, pockets.isNotEmpty())

        addButton.visibility = View.GONE
        nextButton.visibility = View.GONE

        // Any pocket left from an earlier flow is dropped, so none is selected until a card is
        // tapped.
        UserManager.currentCheckout()!!.pocket = null

        val margin = SizeUtils.dp2px(8f)
        (listView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(margin, margin, margin, 0)

        listView.divider = null
        listView.dividerHeight = SizeUtils.dp2px(5f)
        adapter.updateItems(pockets)
        listView.adapter = adapter

        listView.onItemClickListener = itemClickListener
    }

    override val title: String
        get() = "积分"
    /**
     * Only the first package's integral is checked. For example, integrals [0, 50] give false and
     * [30, 0] give true.
     */
    override val isEnabled: Boolean
        get() = UserManager.currentCheckout()!!.packages.isNotEmpty() && UserManager.currentCheckout()!!.packages[0].integral > 0
    /**
     * Re-reads packages so changes made elsewhere show when the page returns. The notify call is
     * needed because updateItems only swaps the list.
     */
    override fun onResume() {
        pockets = UserManager.currentCheckout()!!.packages
        adapter.updateItems(pockets)
        adapter.notifyDataSetChanged()
    }

    class PointsAdapter : BaseListAdapter() {
        fun updateItems(list: List<MemberPocket>) {
            items = list.toMutableList()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position] as MemberPocket

            // A recycled view is reused only if it holds the card title view. Otherwise a fresh
            // card layout is inflated, so a row of another layout is never bound.
            val view = if (convertView != null && convertView.findViewById<View>(R.id.card_card_title_text) != null) convertView else LayoutInflater.from(parent.context).inflate(R.layout.card_card, parent, false)
            // A new holder is made on every call rather than kept on the view.
            val viewHolder = CardViewFactory.instance.createHolder(view)
            viewHolder.bind(item)

            return view
        }
    }
}
