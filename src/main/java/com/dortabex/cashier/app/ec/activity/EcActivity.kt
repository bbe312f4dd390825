/*
 * Shows purchasable store supplies as one tab per category. The first onResume shows a progress
 * HUD and asks ShopNavigator for categories. On success the loaded list replaces the placeholder,
 * and the pager adapter builds one TaobaoListFragment per category. Only then is the adapter
 * attached to the pager, which onCreate had already bound to the TabLayout. A failure or an empty
 * list shows a toast instead.
 */
package com.dortabex.cashier.app.ec.activity

import android.os.Bundle
import app.ui.ids.ViewIds
import app.taobao.list.TaobaoListFragment
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ShopNavigator

class EcActivity : BaseActivity() {
    private var loaded = false
    /**
     * A single placeholder entry, replaced only by a non-empty loaded list.
     */
    private var items: List<ShopNavigator.Category> = listOf(ShopNavigator.Category("", "加载中..."))
    private val pagerAdapter = object : android.support.v4.app.FragmentPagerAdapter(supportFragmentManager) {
        private val fragments = ArrayList<TaobaoListFragment>()

        override fun getCount(): Int = items.size
        // Reads from fragments, so refreshFragments must have run for the current items; the
        // adapter is attached only after that has happened.
        override fun getPageTitle(position: Int): CharSequence = fragments[position].getCategoryName()
        fun refreshFragments() {
            fragments.clear()
            fragments.addAll(items.map { TaobaoListFragment.Factory.create(it) })
        }
        override fun getItem(position: Int): TaobaoListFragment = fragments[position]
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ec_printer)
        setTitle("门店耗材选购")
        this.intent.putExtra("title", this.title.toString())
        this.findViewById<android.support.design.widget.TabLayout>(ViewIds.ec_printer_tab).setupWithViewPager(this.findViewById<android.support.v4.view.ViewPager>(ViewIds.ec_printer_pager))
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            val dialog = KProgressHUD(this)
            dialog.show()
            ShopNavigator.loadCategories { code, message, list ->
                dialog.dismiss()
                // Set whether or not the load succeeded, so a failed load is not retried on later
                // resumes.
                loaded = true
                if (code == 0 && !list.isEmpty()) {
                    items = list
                    pagerAdapter.refreshFragments()
                    findViewById<android.support.v4.view.ViewPager>(ViewIds.ec_printer_pager).adapter = pagerAdapter
                } else {
                    DialogUtils.showGlobalToast(message ?: "")
                }
            }
        }
    }
}
