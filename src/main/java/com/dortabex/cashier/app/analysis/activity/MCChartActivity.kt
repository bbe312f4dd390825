/*
 * Shows a bar chart of stored-value card swipes in the shop. onCreate styles the chart and calls
 * loadChart, which shows a progress overlay and requests "analysis/bill/mc/chart" with the active
 * shop's sid. The callback closes the overlay first. It binds the data when errno is 0 and all
 * three arrays are present, and otherwise alerts with a format error or the server message.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as ShopData
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BarChartHelper
import com.dortabex.cashier.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_mcchart.*
import org.json.JSONObject

class MCChartActivity : BaseActivity() {
    private fun loadChart() {
        val hud = KProgressHUD(this)
        hud.show()
        mc_chart.setNoDataText("正在载入数据")
        val para = mutableMapOf<String, String>()
        // With no active shop, the ?. call gives null, and toString turns it into the text "null".
        // The gender chart sends "0" in that case.
        para["sid"] = ShopData.activeShop?.sid.toString()
        ApiClient.instance.get(
            "analysis/bill/mc/chart",
            para
        ) { errno: Int, msg: String, data: Any ->
            hud.dismiss()
            if (errno == 0) {
                if (data is JSONObject &&
                    data.optJSONArray("x") != null &&
                    data.optJSONArray("data") != null &&
                    data.optJSONArray("label") != null
                ) {
                    // Unlike the gender chart, this binds with the helper's default marker instead
                    // of passing one in.
                    BarChartHelper.bindChartDataWithDefaultMarker(mc_chart, data, title.toString())
                } else {
                    DialogUtils.showAlert(this, "数据格式错误")
                }
            } else {
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mcchart)
        title = "店内划储值卡分析"
        BarChartHelper.styleBarChart(mc_chart)
        loadChart()
        intent.putExtra("title", title.toString())
    }
}
