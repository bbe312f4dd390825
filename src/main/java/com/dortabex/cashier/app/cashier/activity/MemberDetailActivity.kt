/*
 * Shows a member consumption screen for the current bill: a member card at the top and a tabbed
 * pager of member pages below it. Tapping the card opens a popup menu. Each item either starts
 * MemberImportBalanceActivity or builds a PrepaidCard and opens DebitCardActivity, always with
 * request code 0. Results return through onActivityResult, which switches the selected tab.
 * onCreate and onResume both send the user to boot when ShopRepository.currentBill() is null;
 * otherwise they bind the member card and pick a default tab. setupViews fills the pager once,
 * with only the pages that are enabled.
 */
package com.dortabex.cashier.app.cashier.activity

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.CardView
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import app.ui.ids.ViewIds
import app.bluetooth.printer.MemberCardRenderer
import app.cashier.member.ui.MemberCardPage
import app.cashier.member.ui.MemberDetailPage
import app.cashier.member.ui.MemberPage
import app.cashier.member.ui.MemberProjectPage
import app.cashier.member.ui.PointsPage
import app.cashier.member.ui.ProductPage
import app.cashier.member.ui.StoredValueCardPage
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.MemberImportBalanceActivity
import com.dortabex.cashier.app.manage.activity.DebitCardActivity
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository

class MemberDetailActivity : BaseActivity() {
    /**
     * Loaded when the activity is constructed, for the current shop's sid, or 0 when there is no
     * shop; keeps items whose sellTypeId passes isModelId and is not 13. The stored-value submenu
     * numbers its items by position in this list, so item id i always refers to members[i].
     */
    private val members = CApp.database.commodityDao()
        .listBySid(ShopRepository.currentShop()?.sid ?: 0)
        .filter { ShopMenu.isModelId(it.sellTypeId) && it.sellTypeId != 13 }

    /**
     * The listener returns true for every item, so each click counts as handled. The submenu
     * header has id -3, and neither branch handles it because the second branch needs itemId > -3.
     */
    private val menuListener = PopupMenu.OnMenuItemClickListener { item ->
        // Non-negative ids index the stored-value cards; -1 and -2 import count and period cards
        if (item.itemId >= 0) {
            try {
                // An id outside the list throws IndexOutOfBoundsException, which the catch below
                // turns into a toast.
                val member = members[item.itemId]
                val bill = ShopRepository.currentBill()
                // A missing bill is thrown as NullPointerException so that it takes the same catch
                // path as a bad index.
                if (bill != null) {
                    val prepaid = PrepaidCard(member, bill)
                    // The PrepaidCard is saved before DebitCardActivity starts.
                    ShopMenu.saveCategorySettings(prepaid)
                    val intent = Intent(this@MemberDetailActivity, DebitCardActivity::class.java)
                    // Shared-element transition from the member card view, under the transition
                    // name "member".
                    val options = ActivityOptions.makeSceneTransitionAnimation(
                        this,
                        findViewById(ViewIds.m_detail_member),
                        "member"
                    )
                    startActivityForResult(intent, 0, options.toBundle())
                } else throw NullPointerException()
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtils.showShort(e.message)
            }
        } else if (item.itemId > -3) {
            val i = Intent(this@MemberDetailActivity, MemberImportBalanceActivity::class.java)
            // Id -1 maps to typeId 1 and id -2 maps to typeId 7, matching the isModelId(1) and
            // isModelId(7) checks that decide whether those items are added.
            val typeId = if (item.itemId == -1) 1 else 7
            i.putExtra("typeId", typeId)
            val options = ActivityOptions.makeSceneTransitionAnimation(
                this,
                findViewById(ViewIds.m_detail_member),
                "member"
            )
            startActivityForResult(i, 0, options.toBundle())
        }
        true
    }

    private val pagerAdapter = MemberPagerAdapter()

    /**
     * Selecting a page calls its onResume, so a page refreshes each time it is shown.
     */
    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            pagerAdapter.tabs[position].onResume()
        }

        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 1 selects tab 1, code 3 selects tab 0 and code 7 selects tab 2; any other
        // code leaves the tab unchanged. These are positions among the enabled pages only, so the
        // same index shows a different page when earlier pages are disabled.
        if (requestCode == 0) {
            when (resultCode) {
                1 -> {
                    val targetTab = 1
                    findViewById<TabLayout>(ViewIds.m_detail_tab)
                        .getTabAt(targetTab)?.select()
                }

                3 -> {
                    val targetTab = 0
                    findViewById<TabLayout>(ViewIds.m_detail_tab)
                        .getTabAt(targetTab)?.select()
                }

                7 -> {
                    val targetTab = 2
                    findViewById<TabLayout>(ViewIds.m_detail_tab)
                        .getTabAt(targetTab)?.select()
                }
            }
        }
    }

    /**
     * The bill's selection is cleared after the back action has been handled.
     */
    override fun onBackPressed() {
        LogUtils.d("on back")
        super.onBackPressed()
        ShopRepository.currentBill()?.setSelected(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_detail)
        title = "会员消费"

        // Returning here skips setupViews, so the pager is never filled.
        if (ShopRepository.currentBill() == null) {
            navigateToBoot()
            return
        }

        setupViews()
    }

    override fun onResume() {
        super.onResume()

        if (ShopRepository.currentBill() == null) {
            navigateToBoot()
            return
        }

        val bill = ShopRepository.currentBill()!!
        bill.loadActiveOrders()

        ShopRepository.currentBill()?.setSelected(null)

        findViewById<CardView>(ViewIds.m_detail_member).let {
            // member!! throws if the current bill has no member.
            MemberCardRenderer.bindMemberInfo(it, ShopRepository.currentBill()!!.member!!)
            MemberCardRenderer.bindImportFlag(it, ShopRepository.currentBill()!!.member!!)
        }
        // getOrNull covers selectedTabPosition being -1 when no tab is selected. If
        // selectDefaultTab then picks a different tab, onPageSelected calls onResume on that page
        // as well.
        pagerAdapter.tabs.getOrNull(findViewById<TabLayout>(ViewIds.m_detail_tab).selectedTabPosition)?.onResume()
        selectDefaultTab()
    }

    /**
     * Tabs are picked by priority: pending orders select tab 0, then orders tab 1, then history
     * tab 2, otherwise tab 3. For example, empty pendingOrders with non-empty orders selects tab
     * 1. getTabAt returns null when there are fewer tabs, and ?. turns that into no action.
     */
    private fun selectDefaultTab() {
        val bill = ShopRepository.currentBill()!!
        when {
            bill.pendingOrders.isNotEmpty() -> {
                findViewById<TabLayout>(ViewIds.m_detail_tab).getTabAt(0)?.select()
            }

            bill.orders.isNotEmpty() -> {
                findViewById<TabLayout>(ViewIds.m_detail_tab).getTabAt(1)?.select()
            }

            bill.history.isNotEmpty() -> {
                findViewById<TabLayout>(ViewIds.m_detail_tab).getTabAt(2)?.select()
            }

            else -> findViewById<TabLayout>(ViewIds.m_detail_tab).getTabAt(3)?.select()
        }
    }

    private fun setupViews() {
        // Stores the screen title in this activity's own intent under "title".
        this.intent.putExtra("title", title.toString())
        ShopRepository.currentBill()!!.loadActiveOrders()
        ShopRepository.currentBill()!!.resetSync(false)

        findViewById<CardView>(ViewIds.m_detail_member).let {
            MemberCardRenderer.bindMemberInfo(it, ShopRepository.currentBill()!!.member!!)
            MemberCardRenderer.bindImportFlag(it, ShopRepository.currentBill()!!.member!!)
        }

        findViewById<View>(ViewIds.m_detail_member).setOnClickListener { view ->
            val p = PopupMenu(view.context, view)
            // Fixed items use ids -1 and -2, in groups 0 and 1; all items share order 1.
            if (ShopMenu.isModelId(1)) {
                p.menu.add(0, -1, 1, "导入 次卡")
            }
            if (ShopMenu.isModelId(7)) {
                p.menu.add(1, -2, 1, "导入 时段卡")
            }
            // The submenu appears only when at least one stored-value category id is enabled. Its
            // entries come from members, not from validIds.
            val storedValueIds = PrepaidCard.cardCateIds.toList()
            val validIds = ShopMenu.filterEnabledIds(storedValueIds)
            if (validIds.isNotEmpty()) {
                val sub = p.menu.addSubMenu(2, -3, 1, "导入 储值卡")
                // The counter starts at 0, so each item id equals its index in members, which
                // menuListener relies on.
                var i = 0
                members.forEach {
                    sub.add(
                        2, i++, 1,
                        when (it.sellTypeId) {
                            3 -> "【折扣】" + it.commodity
                            12 -> "【特价】" + it.commodity
                            15 -> "【特权】" + it.commodity
                            else -> it.commodity
                        }
                    )
                }
            }
            // With no items at all, a toast asks the user to enable the price types instead of
            // showing the menu.
            if (p.menu.size() > 0) {
                p.setOnMenuItemClickListener(menuListener)
                p.show()
            } else ToastUtils.showShort("请先开启相关价目类型")
        }

        val pages: Array<MemberPage> = arrayOf(
            StoredValueCardPage(this),
            MemberDetailPage(this),
            MemberCardPage(this),
            MemberProjectPage(this),
            ProductPage(this),
            PointsPage(this)
        )
        // The order of the array sets the tab order. Disabled pages are left out, which shifts the
        // positions of every page after them.
        pages.forEach { page ->
            if (page.isEnabled) {
                pagerAdapter.tabs.add(page)
            }
        }
        findViewById<TabLayout>(ViewIds.m_detail_tab)
            .setupWithViewPager(findViewById(ViewIds.m_detail_pager))
        findViewById<ViewPager>(ViewIds.m_detail_pager).adapter = pagerAdapter
        findViewById<ViewPager>(ViewIds.m_detail_pager).addOnPageChangeListener(pageChangeListener)

        selectDefaultTab()
    }

    /**
     * Each page's own view serves as the key object for its position, and isViewFromObject matches
     * them with ==.
     */
    class MemberPagerAdapter : PagerAdapter() {
        val tabs = ArrayList<MemberPage>()

        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        override fun getCount(): Int {
            return tabs.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabs[position].title
        }

        /**
         * The page's existing view is reused rather than inflated, so every position keeps one
         * view for the life of the adapter.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(tabs[position].view)
            return tabs[position].view
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            // Removes the view by position; the key passed in is not used.
            container.removeView(tabs[position].view)
        }
    }
}
