package com.dortabex.cashier.utils

import app.chart.bill.BillMarkerView
import app.chart.bill.BillMoneyMarkerView
import b.e.a.a.c.e_2
import b.e.a.a.c.i
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.dortabex.cashier.R
import com.fenbenor.extension.getColor2
import org.json.JSONObject

object BarChartHelper {
    val instance get() = this
    /**
     * Eleven colours in all; bindChartData takes one per label, so a chart can carry at most
     * eleven labels.
     */
    private val chartColors = listOf(
        getColor2(R.color.chart1),
        getColor2(R.color.chart2),
        getColor2(R.color.chart3),
        getColor2(R.color.chart4),
        getColor2(R.color.chart5),
        getColor2(R.color.chart6),
        getColor2(R.color.chart7),
        getColor2(R.color.chart8),
        getColor2(R.color.chart9),
        getColor2(R.color.chart10),
        getColor2(R.color.chart11)
    )

    class EmptyValueFormatter : b.e.a.a.e.d_2 {
        override fun a(
            value: Float,
            entry: b.e.a.a.d.j?,
            dataSetIndex: Int,
            viewPortHandler: b.e.a.a.j.i?
        ): String {
            return ""
        }
    }

    /**
     * The axis value is truncated to an index, e.g. 2.7 reads labels[2]; any value outside 0 until
     * labels.size throws.
     */
    class LabelAxisFormatter(private val labels: List<String>) : b.e.a.a.e.c_2 {
        override fun a(value: Float, axis: b.e.a.a.c.a_2?): String {
            return labels[value.toInt()]
        }
    }

    /**
     * 格式化图表
     */
    fun styleBarChart(chart: HorizontalBarChart) {

        // 图表描述 禁用
        chart.description.a(false)
        chart.setDoubleTapToZoomEnabled(false)
        chart.setDrawValueAboveBar(false)
        chart.setHighlightFullBarEnabled(true)
        chart.setFitBars(true)

        chart.extraTopOffset = 15f
        chart.extraBottomOffset = 15f

        // 显示标记
        chart.setDrawMarkers(true)

        // 右侧Y轴
        chart.axisRight.apply {
            a(true) // 显示信息
            b(0f)
        }

        // 左侧Y轴
        chart.axisLeft.apply {
            a(false) // 显示信息
            b(0f)
        }

        // 底部X轴
        chart.xAxis.apply {
            a(i.a_2.BOTTOM)
            c(1f)
            d(true)
        }

        chart.xAxis.c(true)
        chart.xAxis.b(true)

        // 调整图例样式
        chart.legend.apply {
            a(e_2.d_2.RIGHT)
            a(e_2.g_2.TOP)
            a(e_2.e_3.HORIZONTAL)
            chart.legend.b(false)
            a(e_2.c_2.SQUARE)
            b(10f)
            a(13f)
            c(6f)
            d(6f)
        }
    }

    /**
     * 填充和格式化所有图表信息
     */
    fun bindChartData(chart: HorizontalBarChart, json: JSONObject, title: String, marker: BillMarkerView) {

        val labels = ArrayList<String>()
        val xValues = ArrayList<String>()
        val entries = ArrayList<b.e.a.a.d.c_2>()
        val yValues = ArrayList<List<Float>>()

        // All three keys must hold arrays: optJSONArray gives null for a missing or non-array key,
        // and the loops below then throw.
        val xArray = json.optJSONArray("x")
        val dataArray = json.optJSONArray("data")
        val labelArray = json.optJSONArray("label")

        for (i in 0..xArray.length() - 1) {
            xValues.add(xArray.optString(i))
        }
        for (i in 0..labelArray.length() - 1) {
            labels.add(labelArray.optString(i))
        }

        // Each row becomes one stacked bar at x = row index. A non-numeric cell becomes NaN. A row
        // that is not an array gives a single 0 bar and adds nothing to yValues, so later yValues
        // indices fall behind entries.
        for (i in 0..dataArray.length() - 1) {
            val rowIn = dataArray.optJSONArray(i)
            if (null != rowIn) {
                val value = ArrayList<Float>()
                for (j in 0..rowIn.length() - 1) {
                    value.add(rowIn.optDouble(j).toFloat())
                }
                yValues.add(value)
                entries.add(b.e.a.a.d.c_2(i.toFloat(), value.toFloatArray()))
            } else {
                entries.add(b.e.a.a.d.c_2(i.toFloat(), 0f))
            }
        }

        val dataSet = b.e.a.a.d.b_2(entries, "")
        dataSet.b(false)
        // subList throws IndexOutOfBoundsException when there are more than eleven labels.
        dataSet.a(chartColors.subList(0, labels.size))
        dataSet.a(labels.toTypedArray())
        dataSet.a(EmptyValueFormatter())
        chart.xAxis.a(LabelAxisFormatter(xValues))
        // One axis label per x value, so every bar index maps to an entry in xValues.
        chart.xAxis.a(xValues.size, false)

        val barData = b.e.a.a.d.a_2(dataSet)
        barData.a(true)
        barData.a(12f)
        barData.b(getColor2(R.color.white))

        // The marker gets the same lists used to build the bars, so its row positions match the
        // entry indices only when every data row was an array.
        marker.apply {
            minimumWidth = 60
            minimumHeight = 36
            this.yValues = yValues
            this.xValues = xValues
            this.labels = labels
            this.title = title
        }
        chart.marker = marker
        chart.data = barData
        chart.a(1500, 1500)
    }

    /**
     * 填充和格式化所有图表信息
     */
    fun bindChartDataWithDefaultMarker(chart: HorizontalBarChart, json: JSONObject, title: String) {
        // Builds a new BillMoneyMarkerView from the chart's context on every call.
        bindChartData(chart, json, title, BillMoneyMarkerView(chart.context))
    }
}
