/*
 * Shows a bar chart of male and female customers for the active shop. onCreate styles the chart
 * and then calls loadChart, which shows a progress overlay and requests "analysis/gender/chart"
 * with the shop id. The reply callback closes the overlay and binds the data only when errno is 0
 * and the reply carries "x", "data" and "label" arrays. Otherwise it shows an alert.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import app.chart.bill.BillCountMarkerView
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as ShopData
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.BarChartHelper
import com.dortabex.cashier.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_gender_chart.*
import org.json.JSONObject

class GenderChartActivity : BaseActivity() {
    private fun loadChart() {
        val hud = KProgressHUD(this)
        hud.show()
        // This text shows while the chart is still empty and the request is in flight.
        gender_chart.setNoDataText("正在载入数据")
        val para = mutableMapOf<String, String>()
        // With no active shop the request sends sid "0".
        para["sid"] = if (ShopData.activeShop != null) ShopData.activeShop!!.sid.toString() else "0"
        ApiClient.instance.get(
            "analysis/gender/chart",
            para
        ) { errno: Int, msg: String, data: Any ->
            hud.dismiss()
            // The reply is logged before any check, whatever errno holds.
            LogUtils.d(data)
            if (errno == 0) {
                // optJSONArray gives null for a missing key or a non-array value, so any one of
                // the three keys failing this check leads to the format alert.
                if (data is JSONObject &&
                    data.optJSONArray("x") != null &&
                    data.optJSONArray("data") != null &&
                    data.optJSONArray("label") != null
                ) {
                    // The chart label is read from the title when the reply arrives, so onCreate
                    // must set the title before it calls loadChart.
                    BarChartHelper.bindChartData(
                        gender_chart,
                        data,
                        title.toString(),
                        BillCountMarkerView(baseContext)
                    )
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
        setContentView(R.layout.activity_gender_chart)
        title = "男女客分析"
        BarChartHelper.styleBarChart(gender_chart)
        loadChart()
        // Stores the title under "title" in this activity's own intent. It must come after the
        // title is assigned.
        intent.putExtra("title", title.toString())
    }
}
