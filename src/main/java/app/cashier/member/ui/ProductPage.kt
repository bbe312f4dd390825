/*
 * Lists the shop's commodities from the local database as selectable rows. Tapping a row toggles a
 * matching BuyItem in the current checkout's items and updates that row's check icon and the next
 * button's tint. The next button opens DiscountActivity only when at least one item is chosen, and
 * marks the checkout as a product sale first. Checkout items and the selected pocket are cleared
 * when the page is built, and items are cleared again on every resume. The adapter reads the same
 * checkout items to draw each row's check state.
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
import com.fenbenor.data.CommoditySync as CommodityObject
import com.fenbenor.data.ShopRepository.UserManager
import com.fenbenor.extension.getColor
import com.fenbenor.extension.getColorStateList
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.DiscountActivity
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class ProductPage(private val activity: MemberDetailActivity) : MemberPage {
    override val view = activity.layoutInflater.inflate(R.layout.page_member_detail, null)
    /**
     * Throws if no user is logged in. The same query with the same arguments is repeated in
     * onResume.
     */
    private var products = CApp.database.commodityDao().queryByShop(UserManager.currentUser()!!.sid, 2, "")
    private val adapter = ProductAdapter()

    val listView: ListView = view.findViewById(R.id.m_detail_list)

    val addButton: Button = view.findViewById(R.id.m_detail_add_btn)
    val nextButton: Button = view.findViewById(R.id.m_detail_next_btn)
    val tabLayout: TabLayout = view.findViewById(R.id.m_detail_sub_taber)

    /**
     * The lambda's view is the tapped row and shadows the page's view property, so the check icon
     * below is found inside that row.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, _ ->
        val product = products[position]
        // A new BuyItem is built on each tap. contains and remove match it by equals, so a second
        // tap finds the first one only if BuyItem compares by content.
        val buyItem = BuyItem(product)

        val items = UserManager.currentCheckout()!!.items

        val checkMark = view.findViewById<ImageView>(R.id.cell_member_buy_check_icon)
        if (items.contains(buyItem)) {
            //取消选中
            checkMark.setImageResource(R.mipmap.check_alt)
            //从列表中删除
            items.remove(buyItem)
        } else {
            //选中
            checkMark.setImageResource(R.mipmap.check)
            //将该物品添加到buyList中
            items.add(buyItem)
        }

        // The tint tracks whether anything is chosen. For example, deselecting the only chosen row
        // makes the size 0, and the button goes back to the background colour.
        nextButton.backgroundTintList = if (items.size == 0) ThemeManager.backgroundColor.getColorStateList()
        else ThemeManager.primaryColor.getColorStateList()
    }

    init {
        CardViewFactory.instance.setEmptyVisible(view, true)

        tabLayout.visibility = View.GONE
        addButton.visibility = View.GONE
        nextButton.visibility = View.VISIBLE
        nextButton.text = "下一步"
        // Starts with the unselected tint because the items are cleared just below.
        nextButton.backgroundTintList = ThemeManager.backgroundColor.getColorStateList()
        nextButton.setOnClickListener { proceedToDiscount(it) }

        // Also drops a pocket picked on the points page, so this sale holds only the products
        // chosen here.
        UserManager.currentCheckout()!!.items.clear()
        UserManager.currentCheckout()!!.pocket = null

        val margin = SizeUtils.dp2px(8f)
        (listView.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, margin, 0, 0)
        listView.dividerHeight = SizeUtils.dp2px(0f)
        adapter.updateItems(products)

        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
    }

    override val title = "商品"
    override val isEnabled: Boolean
        get() = ShopMenu.isModelId(2)

    /**
     * Coming back, for example from the discount screen, empties the selection and resets the tint
     * to match. After the re-query, notifyDataSetChanged redraws the rows, and each one then reads
     * the empty items and shows the unchecked icon.
     */
    override fun onResume() {
        UserManager.currentCheckout()!!.items.clear()
        nextButton.backgroundTintList = ThemeManager.backgroundColor.getColorStateList()
        products = CApp.database.commodityDao().queryByShop(UserManager.currentUser()!!.sid, 2, "")
        adapter.updateItems(products)
        adapter.notifyDataSetChanged()
    }

    private fun proceedToDiscount(view: View) {
        // An empty selection shows an alert and stays on the page.
        if (UserManager.currentCheckout()!!.items.size == 0) {
            DialogUtils.showAlert(activity, "请先选择购买项！")
        } else {
            val sharedView = activity.findViewById<View>(R.id.m_detail_member)
            // shopCate is set only on this path, just before the discount screen starts.
            UserManager.currentCheckout()!!.shopCate = ShopCate.Product

            // Started from the clicked button's context, while the activity's member view serves
            // as the shared element.
            view.context.startActivity(Intent(view.context, DiscountActivity::class.java), ActivityOptions.makeSceneTransitionAnimation(activity, sharedView, "member").toBundle())
        }
    }

    class ProductAdapter : BaseListAdapter() {
        fun updateItems(list: List<CommodityObject.Commodity>) {
            items = list.toMutableList()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = items[position] as CommodityObject.Commodity
            // A recycled view is reused only if it holds the buy-row title. Otherwise
            // cell_member_buy is inflated fresh.
            val realView = if (convertView != null && convertView.findViewById<View>(R.id.cell_member_buy_title_text) != null) convertView else LayoutInflater.from(parent.context).inflate(R.layout.cell_member_buy, parent, false)
            realView.background = ColorDrawable(R.color.white.getColor())

            val swipeIcon = realView.findViewById<View>(R.id.cell_member_buy_swipe_icon)
            swipeIcon.visibility = View.GONE

            val checkMark = realView.findViewById<ImageView>(R.id.cell_member_buy_check_icon)
            val detailText = realView.findViewById<TextView>(R.id.cell_member_buy_info_text)
            detailText.text = "单价：${item.price?.toMoneyString()}"
            detailText.setTextColor(ThemeManager.primaryColor.getColor())

            val titleText = realView.findViewById<TextView>(R.id.cell_member_buy_title_text)
            titleText.text = item.name

            val buyList = UserManager.currentCheckout()!!.items
            // The check icon is decided from the checkout items, not stored row state, so a
            // recycled row shows its own item's selection.
            if (buyList.contains(BuyItem(item))) {
                checkMark.setImageResource(R.mipmap.check)
            } else {
                checkMark.setImageResource(R.mipmap.check_alt)
            }
            checkMark.imageTintList = ThemeManager.primaryColor.getColorStateList()

            // This is the same view as swipeIcon above, looked up again to tint it while it stays
            // hidden.
            val swipeImage = realView.findViewById<ImageView>(R.id.cell_member_buy_swipe_icon)
            swipeImage.imageTintList = ThemeManager.primaryColor.getColorStateList()

            return realView
        }
    }
}
