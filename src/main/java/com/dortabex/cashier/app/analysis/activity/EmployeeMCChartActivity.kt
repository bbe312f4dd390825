/*
 * Shows a bar chart for one month, which the user picks from a popup of the current month and the
 * seven months before it; currentDate holds the chosen month. onCreate styles the chart and loads
 * the current month. A menu pick rewrites currentDate and calls loadData again. loadData relabels
 * the button, sends the shop id, year and month to the server, and then either binds the returned
 * series or sets a no-data text.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.formatDate
import com.fenbenor.extension.getColorStateList2
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BarChartHelper
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_employee_mcchart.*
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

class EmployeeMCChartActivity : BaseActivity() {
    /**
     * Holds the selected month; each menu pick replaces it with a fresh "now" shifted back.
     */
    private var currentDate: Calendar = Calendar.getInstance(Locale.CHINA)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_employee_mcchart)

        title = "员工划储值卡对比"

        employee_mc_chart_btn.setBackgroundTintList(getColorStateList2(ThemeManager.primaryColor))
        employee_mc_chart_btn.setOnClickListener {
            showMonthMenu(it)
        }

        BarChartHelper.instance.styleBarChart(employee_mc_chart)

        loadData()

        // Runs after title is set, so the extra carries the final title.
        intent.putExtra("title", title.toString())

    }


    private fun showMonthMenu(v: View) {
        var list: ArrayList<String> = ArrayList()

        // Starts at now and steps back one month per loop, so the labels run newest first.
        var calendar = Calendar.getInstance()

        //如果月份相同，禁用该菜单
        val popupMenu = PopupMenu(v.context, v)
        // Labels are compared as formatted strings, so only year and month matter, not the day.
        val current = currentDate.time.formatDate("yyyy年 MM月")

        list.add(calendar.time.formatDate("yyyy年 MM月"))

        // Seven iterations plus the first add give eight entries, with index 0 being the current
        // month.
        for (k in 0..6) {
            calendar.add(Calendar.MONTH, -1)
            list.add(calendar.time.formatDate("yyyy年 MM月"))
        }

        list.forEachIndexed { index, s ->
            val item = popupMenu.menu.add(0, index, index, s)
            if (s == current) {
                item.isEnabled = false
                item.isCheckable = false
                item.isChecked = true
            }
        }

        popupMenu.setOnMenuItemClickListener {
            currentDate = Calendar.getInstance()
            // The item id equals its list index, which is the number of months back; picking id 3
            // in May sets currentDate to February of the same year.
            currentDate.add(Calendar.MONTH, -it.itemId)
            loadData()
            true
        }

        popupMenu.show()
    }

    private fun loadData() {
        employee_mc_chart_btn.text = currentDate.time.formatDate("yyyy年 MM月 >")
        val hud = KProgressHUD(this)
        hud.show()
        employee_mc_chart.setNoDataText("正在载入数据")
        var param: MutableMap<String, String> = mutableMapOf()
        // With no active shop, sid is sent as "0".
        param["sid"] = (UserManager.activeShop?.sid ?: 0).toString()
        param["year"] = currentDate.get(Calendar.YEAR).toString()
        // The month is sent as two digits, e.g. "03", while the year is sent as a plain number.
        param["month"] = currentDate.time.formatDate("MM")
        ApiClient.get("analysis/employee/mc/chart", param)
        { code, message, data ->
            hud.dismiss()
            // Any nonzero code shows the server message and leaves the chart as it was.
            if (code == 0) {
                if (data is JSONObject) {
                    // Binding needs all three arrays; if any is missing, the chart only shows the
                    // no-data text.
                    if (data.optJSONArray("x") != null &&
                            data.optJSONArray("data") != null &&
                            data.optJSONArray("label") != null) {
                        BarChartHelper.instance.bindChartDataWithDefaultMarker(employee_mc_chart, data, title.toString())
                    }
                    else {
                        employee_mc_chart.setNoDataText("无数据")
                    }
                }
                else {
                    employee_mc_chart.setNoDataText("无数据")

                }
            }
            else {
                DialogUtils.showAlert(this, message)
            }
        }
    }
}
