/*
 * Turns a JSON object of parallel arrays into a stacked horizontal bar chart with MPAndroidChart.
 * styleBarChart sets the fixed look (axes, legend, offsets) and should run before bindChartData.
 * bindChartData parses "x" into axis labels, "label" into stack labels and colours, and each
 * "data" row into one stacked bar. It then hands the same parsed lists and the title to the marker
 * view, attaches the marker and data, and animates. The default-marker variant only supplies a
 * BillMoneyMarkerView built on the chart's context.
 */
package com.dortabex.cashier.utils

import app.chart.bill.BillMarkerView
import app.chart.bill.BillMoneyMarkerView
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.dortabex.cashier.R
import com.fenbenor.extension.getColor2
import org.json.JSONObject

object BarChartHelper {
    val instance get() = this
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

    /**
     * Returns an empty string for every value, so no number is drawn on the bar segments.
     */
    class EmptyValueFormatter : com.github.mikephil.charting.formatter.IValueFormatter {
        override fun getFormattedValue(
            value: Float,
            entry: com.github.mikephil.charting.data.Entry?,
            dataSetIndex: Int,
            viewPortHandler: com.github.mikephil.charting.utils.ViewPortHandler?
        ): String {
            return ""
        }
    }

    /**
     * Maps an axis position to a label by truncating it to an index, so 2.7 shows labels[2]; a
     * position outside the list throws IndexOutOfBoundsException.
     */
    class LabelAxisFormatter(private val labels: List<String>) : com.github.mikephil.charting.formatter.IAxisValueFormatter {
        override fun getFormattedValue(value: Float, axis: com.github.mikephil.charting.components.AxisBase?): String {
            return labels[value.toInt()]
        }
    }

    /**
     * 格式化图表
     */
    fun styleBarChart(chart: HorizontalBarChart) {

        // 图表描述 禁用
        chart.description.isEnabled = false
        // Bars can be tapped for markers but not zoomed by double tap, and a highlight covers the
        // whole stacked bar rather than one segment.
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
            setEnabled(true) // 显示信息
            // Both value axes start at zero so bar lengths are measured from the baseline.
            setAxisMinimum(0f)
        }

        // 左侧Y轴
        chart.axisLeft.apply {
            setEnabled(false) // 显示信息
            setAxisMinimum(0f)
        }

        // 底部X轴
        chart.xAxis.apply {
            setPosition(XAxis.XAxisPosition.BOTTOM)
            // A granularity of 1 keeps axis labels on whole positions, which LabelAxisFormatter
            // then uses as list indices.
            setGranularity(1f)
            setGranularityEnabled(true)
        }

        chart.xAxis.setDrawGridLines(true)
        chart.xAxis.setDrawAxisLine(true)

        // 调整图例样式
        chart.legend.apply {
            setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT)
            setVerticalAlignment(Legend.LegendVerticalAlignment.TOP)
            setOrientation(Legend.LegendOrientation.HORIZONTAL)
            chart.legend.setDrawInside(false)
            setForm(Legend.LegendForm.SQUARE)
            setFormSize(10f)
            setTextSize(13f)
            setXEntrySpace(6f)
            setYEntrySpace(6f)
        }
    }

    /**
     * 填充和格式化所有图表信息
     */
    fun bindChartData(chart: HorizontalBarChart, json: JSONObject, title: String, marker: BillMarkerView) {

        val labels = ArrayList<String>()
        val xValues = ArrayList<String>()
        val entries = ArrayList<com.github.mikephil.charting.data.BarEntry>()
        val yValues = ArrayList<List<Float>>()

        val xArray = json.optJSONArray("x")
        val dataArray = json.optJSONArray("data")
        val labelArray = json.optJSONArray("label")

        // optJSONArray gives null for a missing key, so "x", "label" and "data" must all be
        // arrays.
        for (i in 0..xArray.length() - 1) {
            xValues.add(xArray.optString(i))
        }
        for (i in 0..labelArray.length() - 1) {
            labels.add(labelArray.optString(i))
        }

        // Each row becomes one stacked bar at x = i; for example [[1,2],[3]] gives
        // BarEntry(0,[1,2]) and BarEntry(1,[3]). A row that is not an array becomes a zero bar and
        // adds nothing to yValues.
        for (i in 0..dataArray.length() - 1) {
            val rowIn = dataArray.optJSONArray(i)
            if (null != rowIn) {
                val value = ArrayList<Float>()
                for (j in 0..rowIn.length() - 1) {
                    value.add(rowIn.optDouble(j).toFloat())
                }
                yValues.add(value)
                entries.add(com.github.mikephil.charting.data.BarEntry(i.toFloat(), value.toFloatArray()))
            } else {
                entries.add(com.github.mikephil.charting.data.BarEntry(i.toFloat(), 0f))
            }
        }

        val dataSet = com.github.mikephil.charting.data.BarDataSet(entries, "")
        dataSet.setDrawValues(false)
        // Past eleven labels the colours repeat.
        dataSet.setColors(chartColors.subList(0, minOf(labels.size, chartColors.size)))
        dataSet.setStackLabels(labels.toTypedArray())
        dataSet.setValueFormatter(EmptyValueFormatter())
        chart.xAxis.setValueFormatter(LabelAxisFormatter(xValues))
        // One axis label per x value, without forcing them onto evenly spaced positions.
        chart.xAxis.setLabelCount(xValues.size, false)

        val barData = com.github.mikephil.charting.data.BarData(dataSet)
        barData.setHighlightEnabled(true)
        barData.setValueTextSize(12f)
        barData.setValueTextColor(getColor2(R.color.white))

        marker.apply {
            minimumWidth = 60
            minimumHeight = 36
            this.yValues = yValues
            this.xValues = xValues
            this.labels = labels
            this.title = title
        }
        // The marker and data are set before the 1500 ms animation on both axes starts.
        chart.marker = marker
        chart.data = barData
        chart.animateXY(1500, 1500)
    }

    /**
     * 填充和格式化所有图表信息
     */
    fun bindChartDataWithDefaultMarker(chart: HorizontalBarChart, json: JSONObject, title: String) {
        bindChartData(chart, json, title, BillMoneyMarkerView(chart.context))
    }
}
