/*
 * Loads and charts each employee's commission for one month as horizontal bars, and lets the user
 * switch among the current month and the seven before it. onCreate themes the month button, styles
 * the chart and runs the first load. loadData reads only the year and month of currentDate, sends
 * them with the shop id to the commission endpoint and hands a well-formed reply to BarChartHelper
 * with the default marker. Every menu choice rebuilds currentDate from today and reloads, which
 * also updates the button label.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import app.ui.ids.ViewIds
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BarChartHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatDate
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

class EmployeeCommissionActivity : BaseActivity() {
    /**
     * This is the selected month. Each menu choice replaces it outright rather than adjusting it.
     */
    private var currentDate = Calendar.getInstance(Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_commission)
        title = "员工提成对比"
        val monthButton = findViewById<Button>(ViewIds.employee_commission_chart_btn)
        monthButton.setBackgroundTintList(ThemeManager.primaryColor.getColorStateList())
        monthButton.setOnClickListener { v ->
            showMonthMenu(v)
        }
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_commission_chart)

        BarChartHelper.styleBarChart(chart)
        loadData()
        intent.putExtra("title", title.toString())
    }

    private fun loadData() {
        val monthButton = findViewById<Button>(ViewIds.employee_commission_chart_btn)
        // The button label is refreshed on every load, so it always matches the month in the
        // request below.
        monthButton.text = currentDate.time.formatDate("yyyy年 MM月 >")
        val hud = KProgressHUD(this).show()
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_commission_chart)
        chart.setNoDataText("正在载入数据")

        // If no shop is active, sid is sent as "0". The year comes straight from the Calendar and
        // the month is zero-padded, such as "11" or "04".
        val params: MutableMap<String, String> = linkedMapOf(
            "sid" to (ShopRepository.activeShop?.sid?.toString() ?: "0"),
            "year" to currentDate.get(Calendar.YEAR).toString(),
            "month" to currentDate.time.formatDate("MM")
        )
        ApiClient.instance.get(
            "analysis/employee/commission/chart",
            params
        ) { error, message, data ->
            hud.dismiss()
            // Because the hud is closed above, nothing is left spinning on any outcome. A non-zero
            // error shows the server's message in an alert instead.
            if (error == 0) {
                val jo = data as? JSONObject
                // The x, data and label arrays must all be present. A missing one, or a reply that
                // is not an object, leaves the chart showing the no-data text.
                if (jo == null || jo.optJSONArray("x") == null || jo.optJSONArray(
                        "data"
                    ) == null || jo.optJSONArray("label") == null
                ) {
                    chart.setNoDataText("无数据")
                    return@get
                }

                BarChartHelper.bindChartDataWithDefaultMarker(chart, jo, this.title.toString())
            } else {
                DialogUtils.showAlert(this, message)
            }
        }
    }

    private fun showMonthMenu(anchor: View) {
        val list = ArrayList<String>()
        val calendar = Calendar.getInstance()
        val popup = PopupMenu(anchor.context, anchor)
        val title = currentDate.time.formatDate("yyyy年 MM月")
        list.add(calendar.time.formatDate("yyyy年 MM月"))

        // The loop runs seven times after the current month, so there are eight entries. Going
        // back past January lowers the year.
        for (i in 0..6) {
            calendar.add(Calendar.MONTH, -1)
            list.add(calendar.time.formatDate("yyyy年 MM月"))
        }

        list.forEachIndexed { i, s ->
            val item = popup.menu.add(0, i, i, s)
            // The entry whose text equals the shown month is marked checked and disabled, so the
            // user sees the current choice and cannot reload it.
            if (s == title) {
                item.isEnabled = false
                item.isCheckable = false
                item.isChecked = true
            }
        }
        popup.setOnMenuItemClickListener { item ->
            currentDate = Calendar.getInstance()
            // The item id is the offset in months, so choosing id 5 moves currentDate five months
            // before the present.
            currentDate.add(Calendar.MONTH, -item.itemId)
            loadData()
            true
        }
        popup.show()
    }
}
