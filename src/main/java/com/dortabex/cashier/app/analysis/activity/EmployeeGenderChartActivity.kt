/*
 * Charts, per employee and for one month, the counts split by male and female customers as
 * horizontal bars. The month comes from currentDate, which starts at today and changes only
 * through the month popup. onCreate records the title in the intent before anything loads, styles
 * the chart and starts the first request. loadData fetches the gender endpoint with the shop id,
 * year and month, and binds the reply with a BillCountMarkerView instead of the default marker
 * used by the other analysis screens.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import app.chart.bill.BillCountMarkerView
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

class EmployeeGenderChartActivity : BaseActivity() {
    /**
     * This is the month whose data is shown. It starts at the current month and is replaced by
     * each menu choice.
     */
    private var currentDate = Calendar.getInstance(Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_gender_chart)
        title = "员工男女客统计表"
        // Here the title extra is stored before the first load, while the sibling screens store it
        // after calling loadData.
        intent.putExtra("title", title.toString())
        val monthButton = findViewById<Button>(ViewIds.employee_gender_chart_btn)
        monthButton.setBackgroundTintList(ThemeManager.primaryColor.getColorStateList())
        monthButton.setOnClickListener { v ->
            showMonthMenu(v)
        }
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_gender_chart)

        BarChartHelper.styleBarChart(chart)
        loadData()
    }

    private fun loadData() {
        val monthButton = findViewById<Button>(ViewIds.employee_gender_chart_btn)
        // The button text tracks currentDate on every reload, with a trailing arrow that hints it
        // opens the menu.
        monthButton.text = currentDate.time.formatDate("yyyy年 MM月 >")
        val hud = KProgressHUD(this).show()
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_gender_chart)
        chart.setNoDataText("正在载入数据")

        // When there is no active shop, sid becomes "0". The month is formatted with two digits,
        // so seven is sent as "07".
        val params: MutableMap<String, String> = linkedMapOf(
            "sid" to (ShopRepository.activeShop?.sid?.toString() ?: "0"),
            "year" to currentDate.get(Calendar.YEAR).toString(),
            "month" to currentDate.time.formatDate("MM")
        )
        ApiClient.instance.get(
            "analysis/employee/gender/chart",
            params
        ) { error, message, data ->
            hud.dismiss()
            // The hud is dismissed first, so it closes whatever the response. A non-zero error
            // shows the server message in an alert.
            if (error == 0) {
                val jo = data as? JSONObject
                // A reply with no x, data or label array, or one that is not a JSON object, is
                // treated as empty and only the no-data text is shown.
                if (jo == null || jo.optJSONArray("x") == null || jo.optJSONArray(
                        "data"
                    ) == null || jo.optJSONArray("label") == null
                ) {
                    chart.setNoDataText("无数据")
                    return@get
                }

                // A BillCountMarkerView is passed in place of the default marker, so tapped bars
                // show that marker's content.
                BarChartHelper.bindChartData(
                    chart,
                    jo,
                    title.toString(),
                    BillCountMarkerView(baseContext)
                )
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

        // Seven backward steps after today's month give eight options. Entry i is i months ago,
        // with the year decreasing across January.
        for (i in 0..6) {
            calendar.add(Calendar.MONTH, -1)
            list.add(calendar.time.formatDate("yyyy年 MM月"))
        }

        list.forEachIndexed { i, s ->
            val item = popup.menu.add(0, i, i, s)
            // The local title is compared by text, so the month already on screen is shown checked
            // and cannot be tapped.
            if (s == title) {
                item.isEnabled = false
                item.isCheckable = false
                item.isChecked = true
            }
        }
        popup.setOnMenuItemClickListener { item ->
            currentDate = Calendar.getInstance()
            // The menu item id doubles as the month offset, so choosing id 3 selects three months
            // before now and reloads the chart.
            currentDate.add(Calendar.MONTH, -item.itemId)
            loadData()
            true
        }
        popup.show()
    }
}
