/*
 * Shows a per-employee horizontal bar chart for one month, fetched from the server, and lets the
 * user pick one of the last eight months. onCreate styles the chart, wires the month button and
 * runs the first load. loadData sends the shop id and the year and month of currentDate to the
 * analysis endpoint, then binds the JSON reply with the default marker. showMonthMenu is the only
 * place that changes currentDate, and each choice triggers a new load.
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

class EmployeeChartActivity : BaseActivity() {
    /**
     * Holds the month being viewed and starts at the current month. Only its year and month are
     * ever read.
     */
    private var currentDate = Calendar.getInstance(Locale.CHINA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_employee_chart)
        title = "员工业绩分析"
        val monthButton = findViewById<Button>(ViewIds.employee_chart_btn)
        monthButton.setBackgroundTintList(ThemeManager.primaryColor.getColorStateList())
        monthButton.setOnClickListener { v ->
            showMonthMenu(v)
        }
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_chart)

        BarChartHelper.styleBarChart(chart)
        loadData()
        intent.putExtra("title", title.toString())
    }

    private fun loadData() {
        val monthButton = findViewById<Button>(ViewIds.employee_chart_btn)
        // The label is set here rather than in the menu handler, so every reload shows the month
        // that is actually being requested.
        monthButton.text = currentDate.time.formatDate("yyyy年 MM月 >")
        val hud = KProgressHUD(this).show()
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_chart)
        chart.setNoDataText("正在载入数据")

        // With no active shop, sid falls back to "0". The month is always sent as two digits, such
        // as "03".
        val params: MutableMap<String, String> = linkedMapOf(
            "sid" to (ShopRepository.activeShop?.sid?.toString() ?: "0"),
            "year" to currentDate.get(Calendar.YEAR).toString(),
            "month" to currentDate.time.formatDate("MM")
        )
        ApiClient.instance.get(
            "analysis/employee/chart",
            params
        ) { error, message, data ->
            hud.dismiss()
            // The hud is dismissed before this branch, so it closes on success, on empty data and
            // on error alike.
            if (error == 0) {
                val jo = data as? JSONObject
                // A reply is bound only when it is a JSON object that holds x, data and label
                // arrays. Otherwise the loading text is replaced with the no-data text.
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

        // Seven more steps back give eight entries in all. Entry i is i months before now, and
        // stepping back from January rolls the year back too.
        for (i in 0..6) {
            calendar.add(Calendar.MONTH, -1)
            list.add(calendar.time.formatDate("yyyy年 MM月"))
        }

        list.forEachIndexed { i, s ->
            val item = popup.menu.add(0, i, i, s)
            // The month already shown is matched by its formatted text, then checked and disabled
            // so it cannot be chosen again.
            if (s == title) {
                item.isEnabled = false
                item.isCheckable = false
                item.isChecked = true
            }
        }
        popup.setOnMenuItemClickListener { item ->
            currentDate = Calendar.getInstance()
            currentDate.add(Calendar.MONTH, -item.itemId)
            loadData()
            true
        }
        popup.show()
    }
}
