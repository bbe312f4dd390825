/*
 * Lists the active shop's commodities on two tabs of a member detail screen and lets the user tick
 * them into the shared current bill before moving on to DiscountActivity. Both commodity lists are
 * queried once, when the page is built; the tab listener and onResume only choose which one the
 * adapter shows. The page keeps no selection of its own: the bill's items list is the only record,
 * and both getView and the click handler test it with BuyItem equality. The init block, running
 * after the property initializers, empties the bill's items and promotion.
 */
package app.cashier.member.ui

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.buy.bill.BuyItem
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.DiscountActivity
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync as CommodityObject
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.color
import com.fenbenor.extension.colorStateList
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class MemberProjectPage(activity: MemberDetailActivity) : MemberPage {
    private val activity = activity
    override val view: View get() {
        return _view
    }

    override val title: String get() {
        return "项目"
    }

    override val isEnabled: Boolean get() {
        // Enabled only when model 0 is active in ShopMenu.
        return ShopMenu.isModelId(0)
    }

    /**
     * Clears the bill's items on every resume, so ticks do not survive leaving the page. The shown
     * list is then chosen again from the selected tab: position 0 gives _defaultItems, and any
     * other position gives _prepaidItems.
     */
    override fun onResume() {
        UserManager.currentBill!!.items.clear()
        _nextButton.backgroundTintList = colorStateList(ThemeManager.Theme.backgroundColor)
        _currentItems = if (this._tabLayout.selectedTabPosition == 0) this._defaultItems else this._prepaidItems
        _adapter.setItems2(_currentItems)
        _adapter.notifyDataSetChanged()
    }

    private val _view = activity.layoutInflater.inflate(R.layout.page_member_detail, null)
    /**
     * Queried with 14, where _defaultItems uses 0, both for the active shop with an empty third
     * argument. Neither list is reloaded later.
     */
    private val _prepaidItems =
        CApp.database.commodityDao.findCommodities(UserManager.activeShop!!.sid, 14, "")
    private val _defaultItems =
        CApp.database.commodityDao.findCommodities(UserManager.activeShop!!.sid, 0, "")
    /**
     * Holds the list the adapter currently shows. The click handler indexes it by row position, so
     * it must change together with setItems2.
     */
    var _currentItems = _defaultItems
    val _listView = _view.findViewById<ListView>(R.id.m_detail_list)
    val _addButton = _view.findViewById<Button>(R.id.m_detail_add_btn)
    val _nextButton = _view.findViewById<Button>(R.id.m_detail_next_btn)
    val _tabLayout = _view.findViewById<TabLayout>(R.id.m_detail_sub_taber)
    var _adapter = ProjectAdapter()

    /**
     * Requires at least one ticked item, or else an alert is shown. shopCate is set to Project,
     * then DiscountActivity starts with a shared "member" element when the member view is found,
     * or with a scene transition that has no shared elements when it is not.
     */
    private fun goToDiscount() {
        if (UserManager.currentBill!!.items.isEmpty()) {
            DialogUtils.showAlert(activity, "请先选择购买项！")
        } else {
            val sharedView: View? = activity.findViewById(R.id.m_detail_member)
            UserManager.currentBill!!.shopCate = ShopCate.Project
            if (sharedView != null) {
                activity.startActivity(
                    Intent(activity, DiscountActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(
                        activity,
                        sharedView,
                        "member"
                    ).toBundle()
                )
            } else {
                activity.startActivity(
                    Intent(activity, DiscountActivity::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(
                        activity,
                    ).toBundle()
                )
            }
        }
    }

    class ProjectAdapter() :
        BaseListAdapter() {
        fun setItems2(arr: List<CommodityObject.Commodity>) {
            items = arr.toMutableList<Any>()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView1 = convertView
            // Init components
            if (convertView1 == null || convertView1.findViewById<View>(R.id.cell_member_buy_title_text) == null) {
                convertView1 = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_member_buy, parent, false)
            }
            convertView1!!.background = ColorDrawable(color(R.color.white))
            val swipeIconImageView =
                convertView1.findViewById<ImageView>(R.id.cell_member_buy_swipe_icon)
            swipeIconImageView.visibility = View.GONE
            val item = items[position] as CommodityObject.Commodity
            val checkIconImageView =
                convertView1.findViewById<ImageView>(R.id.cell_member_buy_check_icon)
            val infoTextView = convertView1.findViewById<TextView>(R.id.cell_member_buy_info_text)
            val titleTextView = convertView1.findViewById<TextView>(R.id.cell_member_buy_title_text)
            // Set values...
            titleTextView.text = item.name
            infoTextView.text = "单价：" + item.price?.toMoneyString()
            infoTextView.setTextColor(color(ThemeManager.Theme.primaryColor))

            // The check icon shows whether an equal BuyItem built from this commodity is already
            // in the bill. Because tab changes do not clear the bill, ticks survive scrolling and
            // switching tabs.
            if (UserManager.currentBill!!.items.contains(BuyItem(item)))
                checkIconImageView.setImageResource(R.mipmap.check)
            else
                checkIconImageView.setImageResource(R.mipmap.check_alt)
            checkIconImageView.imageTintList = colorStateList(ThemeManager.Theme.primaryColor)
            val imageView = convertView1.findViewById<ImageView>(R.id.cell_member_buy_swipe_icon)
            imageView.imageTintList = colorStateList(ThemeManager.Theme.primaryColor)

            return convertView1
        }
    }

    init {
        // Init components
        _tabLayout.visibility = if (ShopMenu.hasEnabledModel()) View.VISIBLE else View.GONE
        _addButton.visibility = View.GONE
        _nextButton.visibility = View.VISIBLE
        _nextButton.text = "下一步"
        _nextButton.backgroundTintList = colorStateList(ThemeManager.Theme.backgroundColor)
        _nextButton.setOnClickListener { goToDiscount() }

        // Clean bill
        UserManager.currentBill!!.items.clear()
        UserManager.currentBill!!.promotion = null
        // Init layout
        val dp8 = SizeUtils.dp2px(8.0f)
        val layoutParams = this._listView.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(0, dp8, 0, 0)
        this._listView.dividerHeight = SizeUtils.dp2px(0.0f)
        // Only a change of selection swaps lists; a null tab or any non-zero position shows
        // _prepaidItems.
        this._tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                _currentItems =
                    if (tab != null && tab.position == 0) _defaultItems else _prepaidItems
                _adapter.setItems2(_currentItems)
                _adapter.notifyDataSetChanged()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })
        CardViewFactory.instance.setEmptyVisible(_view, true)
        _adapter.setItems2(_currentItems)
        _listView.adapter = _adapter
        _listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, view, index, p3 ->
                val project = BuyItem(_currentItems[index])
                val items = UserManager.currentBill!!.items
                val checkIconImageView =
                    view.findViewById<ImageView>(R.id.cell_member_buy_check_icon)
                if (items.contains(project)) {
                    checkIconImageView.setImageResource(R.mipmap.check_alt)
                    items.remove(project)

                } else {
                    checkIconImageView.setImageResource(R.mipmap.check)
                    if (project.sellTypeId == 14)
                        project.frequencyLimit = 100
                    items.add(project)

                }
                _nextButton.backgroundTintList = if (items.size == 0) {
                    colorStateList(ThemeManager.Theme.backgroundColor)
                } else {
                    colorStateList(ThemeManager.Theme.primaryColor)
                }
            }
    }
}
