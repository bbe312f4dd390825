/*
 * Lets the user choose which commodities belong to the current debit card, one pager page per
 * enabled shop category. onCreate loads ShopMenu.currentDebitCard into cate and leaves if there is
 * none; otherwise setupTabs builds the fragments, tab titles and pager. Tabs and pager drive each
 * other through listeners. The options-menu text button adds every commodity on the visible page
 * to cate.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.Menu
import android.view.MenuItem
import app.shop.menu.state.PrepaidCard
import app.shop.menu.ui.LinkListFragment
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import kotlinx.android.synthetic.main.activity_debit_card_picker.*

class DebitCardPickerActivity : BaseActivity() {
    private var cate = PrepaidCard(ShopCate.DiscountCard)

    private val menuIds: List<Int> = ShopMenu.filterEnabledIds(PrepaidCard.cateValues().toList())
    // Pages come only from items, which setupTabs fills before the adapter is attached, so
    // getCount is never read on an empty list.
    private val pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
        val items: MutableList<LinkListFragment> = mutableListOf()

        override fun getCount(): Int {
            return this.items.size
        }

        override fun getItem(position: Int): Fragment {
            return this.items[position]
        }
    }


    private fun selectAll() {
        val list = pagerAdapter.items

        // currentItem indexes items directly; setupTabs always adds at least one fragment, so the
        // list is not empty.
        val v = list[debit_card_picker_pager.currentItem]
        for (commodity in v.items) {
            // containsCommodity keeps each commodity in cate once when select-all is pressed
            // repeatedly.
            if (!cate.containsCommodity(commodity)) cate.addCommodity(commodity)
            v.refresh()
        }
    }


    private fun setupTabs() {
        title = "选择划卡范围"
        intent.putExtra("title", title.toString())
        // map adds fragments in the same order as titles, so tab index equals page index; a null
        // display name gives an empty title.
        var tabItems = menuIds.map {
            pagerAdapter.items.add(LinkListFragment.create(it))
            return@map ShopCate.fromValue(it)?.displayName ?: ""
        }
        // With no enabled ids, one placeholder tab and a fragment for -1 still give the pager a
        // page.
        if (tabItems.isEmpty()) {
            tabItems = listOf("请先开启相关业务类型")
            pagerAdapter.items.add(LinkListFragment.create(-1))
        }

        for (item in tabItems) {
            val tab = debit_card_picker_taber.newTab()
            tab.setText(item)
            debit_card_picker_taber.addTab(tab)
        }
        debit_card_picker_taber.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to page 0.
                debit_card_picker_pager.currentItem = tab?.position ?: 0
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
        debit_card_picker_pager.adapter = pagerAdapter
        debit_card_picker_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(debit_card_picker_taber))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debit_card_picker)
        // Without a current card the activity exits before setupTabs, leaving the pager without an
        // adapter.
        cate = ShopMenu.currentDebitCard ?: run {
            onBackPressed()
            return
        }
        setupTabs()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addTextMenuButton(menu, "全选")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // action_text_btn runs selectAll and consumes the event; other ids go to the base
            // class.
            R.id.action_text_btn -> {
                selectAll()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
