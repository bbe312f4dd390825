/*
 * Shows the shop's sales-count rankings as tabbed pages, one per sell type. setupPager fills
 * PageAdapter by building a ListView for each type up front. Each ListView gets a LinkAdapter that
 * reads its rows from the local commodity database when it is constructed. The pager then adds and
 * removes these same ListView instances as pages, and the tab layout takes each page's title.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.adapter.BaseListAdapter
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import kotlinx.android.synthetic.main.activity_sell_state.*

class SellStateActivity : BaseActivity() {
    // Pairs a sell type and its tab title with the prebuilt list shown for that page.
    private data class PageItem(val tid: Int, val title: String, val view: ListView)

    // The type is used only in init. Rows are loaded once at construction and never reloaded.
    private class LinkAdapter(type: Int) : BaseListAdapter() {
        private val links = ArrayList<Link<Any>>()

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            //通过convertView 优化
            val link = links[position]
            // Reuses a recycled row when one is given and inflates cell_link only otherwise.
            val layout: View = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            // Setting both icons' width and height to 0 hides them in every row. This is done on
            // each call because recycled rows are reused.
            val linkIcon = layout.findViewById<ImageView>(R.id.cell_link_icon)
            linkIcon.layoutParams.width = 0
            linkIcon.layoutParams.height = 0
            val linkIndicator = layout.findViewById<ImageView>(R.id.cell_link_link_icon)
            linkIndicator.layoutParams.width = 0
            linkIndicator.layoutParams.height = 0
            layout.isClickable = false
            // Rank numbering starts at 1, so the row at position 0 reads "1 - " followed by its
            // title.
            layout.findViewById<TextView>(R.id.cell_link_title).text = "${position + 1} - ${link.title}"
            // The detail column holds the volume as text.
            layout.findViewById<TextView>(R.id.cell_link_detail).text = link.detail
            return layout
        }

        override fun getCount(): Int {
            return links.size
        }

        /**
         * The query runs synchronously while the adapter is built, which happens during onCreate.
         */
        init {
            // Type 3 lists the shop's stored-value cards of all kinds; other types go through
            // findBySidSellTypeAndName with no name filter. With no active shop, sid 0 is used.
            if (type == 3)      //特殊处理储值卡
            {
                CApp.database.commodityDao().listBySid(ShopData.activeShop?.sid ?: 0).forEach {
                    links.add(Link(0, it.commodity, it.volume.toString(), {}))
                }
            } else {
                CApp.database.commodityDao().findBySidSellTypeAndName(ShopData.activeShop?.sid ?: 0, type, "")
                    .forEach {
                        links.add(
                            Link(
                                0,
                                it.commodity,
                                it.volume.toString(),
                                {}
                            )
                        )
                    }
            }
        }
    }

    // An inner class, so it can call the activity's createPageView.
    private inner class PageAdapter : PagerAdapter() {
        /**
         * Empty until loadPages runs, so getCount returns 0 before then.
         */
        private var pageItems: List<PageItem> = listOf()
        /**
         * Each page object is its ListView itself, which is why instantiateItem returns the view.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
        fun loadPages() {
            // mapOf keeps insertion order, so the tabs appear in the order listed. Sell types 4 to
            // 6 have no tab.
            val pageItems = mapOf(
                0 to "项目",
                1 to "次卡",
                2 to "商品",
                3 to "储值卡",
                7 to "时段卡"
            )
            // All five lists and their database reads are built here at once, not when a page is
            // first shown.
            this.pageItems = pageItems.map {
                PageItem(it.key, it.value, createPageView(it.key))
            }
        }

        override fun getCount(): Int {
            return this.pageItems.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return this.pageItems[position].title
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The same stored view is added each time. destroyItem only detaches it, so a page
            // that comes back keeps its list.
            container.addView(this.pageItems[position].view)
            return this.pageItems[position].view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(this.pageItems[position].view)
        }
    }

    private fun createPageView(type: Int): ListView {
        val listView = ListView(this)
        // A divider height of 0 removes the lines between rows.
        listView.setDividerHeight(0)
        listView.adapter = LinkAdapter(type)
        return listView
    }

    private val pagerAdapter = PageAdapter()
    private fun setupPager() {
        title = "店内销售数量排行"
        // Pages must be loaded before the adapter is set, so the pager sees a count of five.
        pagerAdapter.loadPages()
        sell_state_pager.adapter = pagerAdapter
        // This runs after the adapter is set, so the tabs are built from the page titles.
        sell_state_tab.setupWithViewPager(sell_state_pager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sell_state)
        setupPager()
        // The title is assigned inside setupPager, so this line must come after that call.
        intent.putExtra("title", title.toString())
    }
}
