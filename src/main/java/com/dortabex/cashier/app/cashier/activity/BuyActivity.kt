/*
 * Lets the cashier pick commodities for the shared current order in ShopData.order, then move on
 * to the discount or settlement screen. BuyListAdapter queries the commodity DAO and feeds an
 * IndexableLayout. Tapping a row adds or removes a BuyItem in order.items, and every bind reads
 * that same list to draw the check icon. The tab bar, the search bar and onResume all go through
 * filterItems, which re-queries and picks which list to show. Backing out clears the selection,
 * and a missing order sends onCreate and onResume to navigateToBoot.
 */
package com.dortabex.cashier.app.cashier.activity

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.buy.bill.BuyItem
import app.bluetooth.printer.MemberCardRenderer
import app.bluetooth.printer.SearchBarController
import app.shop.menu.state.PrepaidCard
import app.adapter.MessageViewHolder
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.AddCommodityActivity
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.colorStateList
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ThemeManager
import me.yokeyword.indexablerv.IndexableAdapter
import me.yokeyword.indexablerv.IndexableEntity
import me.yokeyword.indexablerv.IndexableLayout

class BuyActivity : BaseActivity() {
    /**
     * Built when the activity object is constructed, before onCreate, so the adapter's init block
     * needs ShopData.shop to be set by then; a null shop throws during construction.
     */
    private val adapter = BuyListAdapter()

    class CommodityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkIcon: ImageView = itemView.findViewById(R.id.cell_member_buy_check_icon)
        val titleText: TextView = itemView.findViewById(R.id.cell_member_buy_title_text)
        val infoText: TextView = itemView.findViewById(R.id.cell_member_buy_info_text)
        val swipeIcon: ImageView = itemView.findViewById(R.id.cell_member_buy_swipe_icon)
        // The names DebitCardBuyActivity reads for the same views.
        val titleView get() = titleText
        val priceView get() = infoText
        val countView get() = swipeIcon
    }


    inner class BuyListAdapter : IndexableAdapter<CommodityItem>() {

        /**
         * Loaded once in init and never reassigned, so the second tab keeps that first snapshot
         * and ignores the search key even after filterItems runs.
         */
        private var allItems: List<CommodityItem>
        /**
         * Rows for the order's category and the current search key, rebuilt on every filterItems
         * call.
         */
        private var filteredItems: List<CommodityItem>
        /**
         * Whichever list was last handed to setDatas; onResume reads its size to decide whether
         * the search bar is worth showing.
         */
        var displayedItems: List<CommodityItem>
            private set

        /**
         * Holds the commodity and holder of one bind; onBindContentViewHolder attaches a new one
         * each time, so a recycled holder never keeps a stale commodity.
         */
        private inner class ItemClickListener(
            private val commodity: CommoditySync.Commodity,
            private val holder: CommodityViewHolder
        ) : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleSelection(commodity, holder)
            }
        }

        init {
            // 第二个标签页显示类型 14 的列表
            val commodities = CApp.database.commodityDao().search(ShopData.shop!!.sid, 14, "")
            allItems = commodities.map { CommodityItem(it) }
            filteredItems = emptyList()
            displayedItems = emptyList()
        }

        /**
         * Example: with category Project and key "剪", the DAO returns Project rows matching "剪".
         * If the first tab is selected those rows are shown; otherwise the unfiltered list from
         * init is shown whatever the key.
         */
        fun filterItems(type: ShopCate, key: String) {
            val conditionalItems = CApp.database.commodityDao().search(ShopData.shop!!.sid, type.raw, key)
            filteredItems = conditionalItems.map { CommodityItem(it) }

            // 视图状态管理
            val tabLayout = findCachedView(ViewIds.buy_tab) as TabLayout
            // The tab bar appears only for Project, UseCountingCard and UseTimeCard, and only
            // while ShopMenu.hasEnabledModel() is true; every other category hides it.
            val isTabVisible = ShopMenu.hasEnabledModel() &&
                    arrayOf(ShopCate.Project, ShopCate.UseCountingCard, ShopCate.UseTimeCard).contains(type)
            tabLayout.visibility = if (isTabVisible) View.VISIBLE else View.GONE

            // 数据源应用逻辑
            displayedItems =
                if ((findCachedView(ViewIds.buy_tab) as TabLayout).selectedTabPosition == 0)
                    filteredItems else allItems
            setDatas(displayedItems)
        }

        override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_member_buy, parent, false)
            return CommodityViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CommodityItem?) {
            val commodity = entity!!.commodity
            val viewHolder = holder as CommodityViewHolder

            // 次卡在名称后显示次数
            viewHolder.titleText.text = if (commodity.sellTypeId == 1) {
                "${commodity.name} ${commodity.times}次卡"
            } else {
                commodity.name
            }

            // 单价显示
            val priceText = commodity.price?.toMoneyString()
            viewHolder.infoText.text = "单价：$priceText"

            // 隐藏滑动图标
            viewHolder.swipeIcon.visibility = View.GONE

            // 选择状态处理
            val buyItem = BuyItem(commodity)
            val items = ShopData.order!!.items
            val isSelected = items.contains(buyItem)
            viewHolder.checkIcon.setImageResource(
                if (isSelected) R.mipmap.check else R.mipmap.check_alt
            )
            viewHolder.checkIcon.imageTintList = colorStateList(ThemeManager.getPrimaryColor())

            // 点击监听
            viewHolder.itemView.setOnClickListener(ItemClickListener(commodity, viewHolder))
        }

        override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_section, parent, false)
            return MessageViewHolder(view)
        }

        override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String?) {
            (holder.itemView.findViewById<TextView>(R.id.cell_section_title)).text = indexTitle
        }

        /**
         * Flips the commodity's membership in order.items and redraws only this holder's icon, so
         * the row updates without a list refresh; each branch changes the icon and the list
         * together to keep them in step.
         */
        private fun toggleSelection(commodity: CommoditySync.Commodity, holder: CommodityViewHolder) {
            val buyItem = BuyItem(commodity)
            val items = ShopData.order!!.items

            if (items.contains(buyItem)) {
                holder.checkIcon.setImageResource(R.mipmap.check_alt)
                items.remove(buyItem)
            } else {
                holder.checkIcon.setImageResource(R.mipmap.check)
                items.add(buyItem)
            }
        }
    }

    /**
     * Wraps a commodity for the indexable list. The index text comes from the commodity's
     * commodity field, and both setters do nothing, so the library cannot overwrite that value.
     */
    class CommodityItem(val commodity: CommoditySync.Commodity) : IndexableEntity {
        override fun getFieldIndexBy(): String = commodity.commodity
        override fun setFieldIndexBy(s: String?) {}
        override fun setFieldPinyinIndexBy(s: String?) {}
        /**
         * Equality and hashCode both delegate to the wrapped commodity, so two wrappers of equal
         * commodities count as one entry.
         */
        override fun equals(other: Any?): Boolean =
            this === other || (other is CommodityItem && commodity == other.commodity)

        override fun hashCode(): Int = commodity.hashCode()
        override fun toString(): String = "Item(obj=$commodity)"
    }

    /**
     * Picks the add screen for the 添加 menu button. On Project's second tab it adds a Surcharge
     * commodity. For discount-card categories it first sets a PrepaidCard as ShopMenu's current
     * card, then opens DebitCardActivity. Otherwise it opens AddCommodityActivity for the order's
     * own category.
     */
    private fun navigateToAdd(){
        if (ShopData.order!!.shopCate == ShopCate.Project && (findCachedView(ViewIds.buy_tab) as TabLayout).selectedTabPosition == 1) {
            startActivity(
                Intent(this, AddCommodityActivity::class.java)
                    .putExtra("type", ShopCate.Surcharge.raw),
                ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            )
        }else if (ShopData.order!!.shopCate.isDiscountCardType) {
            ShopMenu.setCurrentCard(PrepaidCard(ShopData.order!!.shopCate))
            startActivity(
                Intent(this, DebitCardActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            )
        } else {
            startActivity(
                Intent(this, AddCommodityActivity::class.java)
                    .putExtra("type", ShopData.order!!.shopCate.raw),
                ActivityOptions.makeSceneTransitionAnimation(this).toBundle()
            )
        }
    }

    @SuppressLint("SetTextI18n")    // 初始化界面
    private fun initViews() {
        title = "购买${ShopData.order!!.shopCate.displayName}"
        if (ShopData.order == null) {
            onBackPressed()
            return
        }
        // 搜索框默认文本
        (findCachedView(ViewIds.card_search_tip) as TextView).text = "搜索${ShopData.order!!.shopCate.displayName}"
        // 下一步按钮
        (findCachedView(ViewIds.buy_next_btn) as Button).text = "下一步"
        (findCachedView(ViewIds.buy_next_btn) as Button).setOnClickListener(object : View.OnClickListener {
            // An empty selection shows a dialog and stops here. Project and Product go to
            // DiscountActivity and every other category goes straight to SettlementActivity, both
            // animating the member card under the shared name "member".
            override fun onClick(view: View?) {
                if (ShopData.order!!.items.size == 0) {
                    val dialogBuilder = AlertDialog.Builder(this@BuyActivity)
                    dialogBuilder.setTitle("提示")
                    dialogBuilder.setMessage("请先选择购买项！")
                    dialogBuilder.setPositiveButton("确定", DismissListener.instance)
                    dialogBuilder.show()
                    return
                }
                if (ShopData.order!!.shopCate == ShopCate.Project || ShopData.order!!.shopCate == ShopCate.Product) {
                    startActivity(
                        Intent(this@BuyActivity, DiscountActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(
                            this@BuyActivity,
                            findCachedView(ViewIds.buy_member),
                            "member"
                        ).toBundle()
                    )
                } else {
                    startActivity(
                        Intent(this@BuyActivity, SettlementActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this@BuyActivity, findCachedView(ViewIds.buy_member), "member")
                            .toBundle()
                    )
                }
            }
        })
        // 顶部会员卡片
        val memberCard = findCachedView(ViewIds.buy_member) as CardView
        // The order's member must be set here; the !! throws otherwise.
        MemberCardRenderer.bindMemberInfo(memberCard, ShopData.order!!.member!!)
        MemberCardRenderer.bindMemberCard(memberCard, ShopData.order!!)
        // 切换标签时刷新列表
        (findCachedView(ViewIds.buy_tab) as TabLayout).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            // Re-filters with the current query text, so the list follows the newly selected tab
            // without losing the search.
            override fun onTabSelected(tab: TabLayout.Tab) {
                adapter.filterItems(ShopData.order!!.shopCate,(findCachedView(ViewIds.card_search) as SearchView).query.toString())
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        // Search text changes go through the same filterItems path, so the current tab choice
        // still decides which list is shown.
        SearchBarController(this) { text ->
            adapter.filterItems(
                ShopData.order!!.shopCate,
                text
            )
        }
        // 项目列表
        (findCachedView(ViewIds.buy_list) as IndexableLayout).setLayoutManager(LinearLayoutManager(this))
        (findCachedView(ViewIds.buy_list) as IndexableLayout).setAdapter(adapter)
        (findCachedView(ViewIds.buy_list) as IndexableLayout).setOverlayStyle_MaterialDesign(getColor2(ThemeManager.getPrimaryColor()))
    }

    override fun onBackPressed() {
        // Calls super first and then clears the order's items, so a selection made here is dropped
        // whenever the user backs out; the safe calls tolerate a missing order.
        super.onBackPressed()
        ShopData.order?.items?.clear()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)

        if (ShopData.order == null)
            navigateToBoot()
        else
            initViews()

        // Copies the title set by initViews into the launching intent's "title" extra; when the
        // order was null, it copies whatever title the activity already had.
        intent.putExtra("title", title.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addTextMenuButton(menu, "添加")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                navigateToAdd()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        if (ShopData.order == null)
            navigateToBoot()
        else{
            // Re-queries the DAO on every resume, so the category list picks up commodity rows
            // changed while another screen was open.
            adapter.filterItems(ShopData.order!!.shopCate,(findCachedView(ViewIds.card_search) as SearchView).query.toString())
            // Fewer than 30 rows with an empty query hides the search bar. Nothing here shows it
            // again, so once hidden it stays hidden for this activity.
            if (adapter.displayedItems.size < 30 && (findCachedView(ViewIds.card_search) as SearchView).query.toString() == ""){
                findCachedView(ViewIds.buy_search)!!.visibility = View.GONE
            }
        }
    }

    /**
     * Created lazily on the first findCachedView call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Looks up each id once and serves later calls from the map. A lookup that finds nothing
     * stores null, which counts as a miss, so a missing id is searched again on every call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }
}
