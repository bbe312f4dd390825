/*
 * Hosts two FundFlowFragment2 pages in a tabbed pager and adds a printer action when the active
 * shop has role 4. Tapping that action asks the server for print content for the date the selected
 * page formats. The result goes to a fresh BluetoothPrinter. The printer held in presenter is
 * reconnected on an OK result for request code 2 and released when the activity is destroyed.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Menu
import android.view.MenuItem
import com.dortabex.cashier.R
import app.analysis.fundflow.FundFlowFragment2
import app.cashier.analysis.CashierAnalysis as ShopFlow
import app.bluetooth.printer.BluetoothPrinter
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.getColorStateList2
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_fund_flow.*

class FundFlowActivity : BaseActivity() {

    // Built once with the activity; the pager adapter returns these same instances, so a tab's
    // position equals its array index.
    private val tabTypes = arrayOf<FundFlowFragment2>(FundFlowFragment2.newInstance(0), FundFlowFragment2.newInstance(1))

    // Stays null until the first successful print request.
    private var presenter: BluetoothPrinter? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            // Does nothing if no printer has been created yet.
            presenter?.connectToBondedDevice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fund_flow)

        title = "收银交账"

        intent.putExtra("title", title.toString())

        val viewPager = fund_flow_pager

        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return tabTypes.size
            }

            override fun getItem(position: Int): Fragment {
                return tabTypes[position]
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return tabTypes[position].getTitle()
            }

        }

        val tabs = fund_flow_tab
        // Tabs take their titles from getPageTitle, which is each fragment's getTitle.
        tabs.setupWithViewPager(fund_flow_pager)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        val shop = UserManager.activeShop
        //仅角色为 4 时显示打印按钮
        if (shop?.role == 4) {
            val iconPrinter = ContextCompat.getDrawable(this, R.mipmap.printer)
            DrawableCompat.setTintList(iconPrinter!!, getColorStateList2(ThemeManager.primaryColor))
            // Item id 0 is what onOptionsItemSelected matches; the value 1 is
            // SHOW_AS_ACTION_IF_ROOM.
            menu?.add(0, 0, 0, "")?.setIcon(iconPrinter)?.setShowAsAction(1)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.release()

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            0 -> {
                // Other items fall through to the superclass.
                loadFlowData()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("SimpleDateFormat")
    private fun loadFlowData() {
        // Holds the tab layout, not the pager; its selected position indexes tabTypes because the
        // tabs mirror the pager.
        val viewPager = fund_flow_tab
        ShopFlow.requestCardPrint(tabTypes[viewPager.selectedTabPosition].formatDate()) { code, message, data ->
            if (code == 0) {
                // Releases any earlier printer before replacing it, so only one is held at a time.
                presenter?.release()
                presenter = BluetoothPrinter(this)
                presenter?.print(data)
            } else {
                DialogUtils.showAlert(this, message)
            }
        }
    }


}
