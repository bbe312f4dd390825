/*
 * Shows a horizontal bar chart of employee appointment data for one month, held in currentDate.
 * The button shows that month and opens a popup of the current month and the seven before it.
 * Choosing an entry resets currentDate and calls loadChart again. loadChart updates the button
 * text, shows a progress HUD and calls "analysis/employee/appoint/chart" with the shop id, year
 * and month. It binds the reply through BarChartHelper only when the reply has x, data and label
 * arrays.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.PopupMenu
import app.ui.ids.ViewIds
import app.chart.bill.BillCountMarkerView
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.formatDate
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BarChartHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

class EmployeeAppointedChartActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_employee_appointed_chart)
        title = "员工被指定图"
        findViewById<Button>(ViewIds.employee_appoint_chart_btn).backgroundTintList = com.dortabex.cashier.extension.getColorStateList(ThemeManager.getPrimaryColor())

        findViewById<Button>(ViewIds.employee_appoint_chart_btn).setOnClickListener {
            showMonthMenu(it)
        }

        // 设置图表
        val chart = findViewById<HorizontalBarChart>(ViewIds.employee_appoint_chart)
        // Styling is applied once here; each loadChart call only rebinds data onto the styled
        // chart.
        BarChartHelper.instance.styleBarChart(chart)
        loadChart()

        intent.putExtra("title", title.toString())
    }

    /**
     * Initialised when the activity is built, so it is set before onCreate calls loadChart even
     * though it is declared later.
     */
    private var currentDate = Calendar.getInstance(Locale.CHINA)

    private fun loadChart() {

        val timeBtn = findViewById<Button>(ViewIds.employee_appoint_chart_btn)
        timeBtn.text = this.currentDate.time.formatDate("yyyy年 MM月 >")

        val hud = KProgressHUD(this)
        hud.show()
        findViewById<HorizontalBarChart>(ViewIds.employee_appoint_chart).setNoDataText("正在载入数据")
        val params = mutableMapOf<String, String>()

        // With no active shop the request is still sent, with sid "0".
        params["sid"] = (ShopRepository.getActiveShop()?.sid ?: 0).toString()
        params["year"] = this.currentDate.get(Calendar.YEAR).toString()
        // The year comes from the Calendar field, while the month comes from the "MM" pattern
        // text.
        params["month"] = this.currentDate.time.formatDate("MM")

        ApiClient.get("analysis/employee/appoint/chart", params) { code, msg, rsp ->
            hud.dismiss()
            if (code == 0) {
                // A missing x, data or label array shows the no-data text instead of binding a
                // partial chart.
                if (rsp is JSONObject && rsp.optJSONArray("x") != null && rsp.optJSONArray("data") != null && rsp.optJSONArray("label") != null) {
                    BarChartHelper.instance.bindChartData(findViewById(ViewIds.employee_appoint_chart), rsp, title.toString(), BillCountMarkerView(baseContext))
                } else {
                    findViewById<HorizontalBarChart>(ViewIds.employee_appoint_chart).setNoDataText("无数据")
                }
            } else {
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    private fun showMonthMenu(v: View) {
        val ls = ArrayList<String>()
        val now = Calendar.getInstance()
        val menu = PopupMenu(v.context, v)
        // The selected month's label is compared against each entry so that entry can be disabled
        // and marked.
        val currentDate = this.currentDate.time.formatDate("yyyy年 MM月")
        ls.add(now.time.formatDate("yyyy年 MM月"))
        // 0..6 runs seven times, giving eight entries: index 0 is the current month and index 7 is
        // seven months back.
        for (i in 0..6) {
            now.add(Calendar.MONTH, -1)
            ls.add(now.time.formatDate("yyyy年 MM月"))
        }
        ls.forEachIndexed { index, text ->
            menu.menu.add(0, index, index, text).apply {
                if (text == currentDate) {
                    isEnabled = false
                    isCheckable = false
                    isChecked = true
                }
            }
        }
        menu.setOnMenuItemClickListener {
            // The date restarts from today rather than from the last choice, so the item id works
            // as an absolute offset.
            this.currentDate = Calendar.getInstance()
            // For example, id 3 chosen in May gives February; Calendar.add clamps the day, so
            // March 31 minus one month becomes the last day of February.
            this.currentDate.add(Calendar.MONTH, -it.itemId)
            loadChart()
            true
        }

        menu.show()
    }
}
