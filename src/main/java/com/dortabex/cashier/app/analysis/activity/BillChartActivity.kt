/*
 * Shows a horizontal bar chart of in-store payment figures for the active shop. onCreate sets the
 * layout and title, copies the title into the intent extras, styles the chart through
 * BarChartHelper, then calls loadChartData. loadChartData requests "analysis/bill/chart" while a
 * progress HUD is shown. Its callback hides the HUD, then either binds the JSON to the chart or
 * shows an alert.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import com.fenbenor.data.ShopRepository
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BarChartHelper
import com.dortabex.cashier.utils.DialogUtils
import app.ui.ids.ViewIds
import org.json.JSONObject

class BillChartActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_chart)
        setTitle("店内收款分析")
        // The title is read after setTitle, so the extra holds the text just set.
        intent.putExtra("title", title.toString())
        val chart = findViewById(ViewIds.bill_chart) as HorizontalBarChart
        BarChartHelper.instance.styleBarChart(chart)
        loadChartData()

    }

    private fun loadChartData()
    {
        val hud= KProgressHUD(this)
        hud.show()
        val chart = findViewById(ViewIds.bill_chart) as HorizontalBarChart
        // Placeholder text the empty chart shows until data is bound.
        chart.setNoDataText("正在载入数据")
        val shop = ShopRepository.getActiveShop()
        // With no active shop, shop?.sid is null and toString() turns it into the text "null",
        // which is still sent as sid.
        ApiClient.instance.get("analysis/bill/chart", mapOf("sid" to shop?.sid.toString()), { status, info, data ->
            hud.dismiss()
            if (status==0)
            {
                when (data) {
                    is JSONObject -> {
                        // optJSONArray yields null when a key is missing or not an array, so "x",
                        // "data" and "label" must all be arrays before binding.
                        if (data.optJSONArray("x")==null || data.optJSONArray("data")==null || data.optJSONArray("label")==null)
                        {
                            DialogUtils.showAlert(this,"数据格式错误")
                        }
                        else {
                            val chart = findViewById(ViewIds.bill_chart) as HorizontalBarChart
                            BarChartHelper.instance.bindChartDataWithDefaultMarker(chart, data, this.title.toString())
                        }
                    }
                    else -> DialogUtils.showAlert(this,"数据格式错误")
                }
            }
            else
            {
                // On a non-zero status the server's info text is shown as it is.
                DialogUtils.showAlert(this,info)
            }

        })
    }
}
