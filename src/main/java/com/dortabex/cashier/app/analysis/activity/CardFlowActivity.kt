/*
 * Shows two FundFlowFragment pages, built with modes 0 and 1, in a ViewPager linked to a
 * TabLayout, and adds a tinted printer menu item for shop role 4. Tapping that item asks
 * CashierAnalysis for card print data using the selected page's query date. On code 0 it swaps any
 * held BluetoothPrinter for a new one and prints the returned JSON; on any other code it shows the
 * message in an alert. The printer in flow is shared state: it is released before each replacement
 * and in onDestroy, and a RESULT_OK for request code 2 reconnects it to a bonded device.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.ViewPager
import android.view.Menu
import android.view.MenuItem
import app.ui.ids.ViewIds
import app.analysis.fundflow.FundFlowFragment
import app.cashier.analysis.CashierAnalysis
import app.bluetooth.printer.BluetoothPrinter
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class CardFlowActivity : BaseActivity() {

    /**
     * Both fragments are created once with the activity, and the adapter hands out these same
     * instances, so a page position and an index into this array always name the same fragment.
     */
    private val tabs = arrayOf(
            FundFlowFragment.newInstance(0),
            FundFlowFragment.newInstance(1)
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK && requestCode == 2) {
            // If no print has succeeded yet, flow is null and the reconnect is skipped.
            flow?.connectToBondedDevice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_flow)
        title = "耗卡汇总"

        // The title is copied into this activity's own intent under the key "title", a step the
        // other screens here repeat.
        intent.putExtra("title", title.toString())

        val pager = findViewById<ViewPager>(ViewIds.card_flow_pager)
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = tabs.size
            override fun getItem(position: Int): Fragment = tabs[position]
            override fun getPageTitle(position: Int): CharSequence? {
                return tabs[position].getModeLabel()
            }
        }
        // setupWithViewPager builds the tabs from the adapter's page titles, so
        // selectedTabPosition in loadFlow lines up with the tabs array.
        findViewById<TabLayout>(ViewIds.card_flow_tab).setupWithViewPager(pager)
    }

    /**
     * Stays null until the first successful print and is then kept until the next print or
     * onDestroy.
     */
    private var flow: BluetoothPrinter? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val role = ShopRepository.getActiveShop()?.role
        // Other roles get no menu item, so loadFlow cannot be reached from the menu.
        if (role == 4) {
            val id = R.mipmap.printer
            // The !! throws if the printer drawable cannot be loaded.
            val ico = ContextCompat.getDrawable(this, id)!!
            DrawableCompat.setTintList(ico, com.dortabex.cashier.extension.getColorStateList(ThemeManager.getPrimaryColor()))
            // Group 0, id 0, order 0 and an empty title, so only the icon is shown;
            // onOptionsItemSelected matches on the id 0.
            menu?.add(0, 0, 0, "")?.setIcon(ico)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        flow?.release()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        if (item?.itemId == 0) {
            loadFlow()
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SimpleDateFormat")
    private fun loadFlow() {
        val tabLayout = findViewById<TabLayout>(ViewIds.card_flow_tab)
        val idx = tabLayout.selectedTabPosition
        val tab = this.tabs[idx]

        CashierAnalysis.requestCardPrint(tab.getQueryDate()) { code, msg, json ->
            if (code == 0) {
                // The previous printer is released before the field is overwritten, so at most one
                // printer is held.
                flow?.release()
                flow = BluetoothPrinter(this)
                // A local copy is needed because flow is a mutable property and cannot be
                // smart-cast.
                val ptr = flow
                if (ptr != null) {
                    ptr.print(json)
                }
            } else {
                DialogUtils.showAlert(this, msg)
            }
        }
    }

}
