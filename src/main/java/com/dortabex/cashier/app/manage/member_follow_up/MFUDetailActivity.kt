/*
 * Shows one member's follow-up details, taking the member from the "u" intent extra and loading
 * the member's analysis from the "analysis/member/follow_up" endpoint. The decoded Result goes to
 * buildContent, which fills the shared adapter with rows. These are a line chart of monthly
 * consumption counts for the last twelve months, a pie chart of service counts per employee, and
 * call, SMS and WeChat contact rows. onCreate must inflate the binding and attach the adapter
 * before the request returns, because buildContent writes into that adapter from the request
 * callback.
 */
package com.dortabex.cashier.app.manage.member_follow_up

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.dortabex.cashier.application.BaseActivity
import lc.ActionItem
import cells.LineChartItem
import charts.PieChartItem
import com.blankj.utilcode.util.SizeUtils
import com.github.mikephil.charting.charts.LineChart
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.data.ShopAccounts
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.format
import ld.ActivityAccountSettingBinding
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import od.BalanceItemRow
import od.CellBinder
import od.ItemAdapter
import od.SpacerItem
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import rd.MiniProgramLauncher
import util.PermissionHelper
import rd.Theme
import kb.ViewHolder

class MFUDetailActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    /**
     * Set only in onCreate from the intent extra; the contact rows read its phone with safe calls
     * and fall back to an empty number.
     */
    var member: ShopAccounts.ShopAccount? = null
        private set

    /**
     * One month bucket from the response; month is decoded by DateSerializer, and only its year
     * and month are compared later.
     */
    @Serializable
    private data class Consumption(
        @Serializable(DateSerializer::class) val month: Date,
        val count: Int
    )

    /**
     * Per-employee service count; employee becomes the pie slice label and count its value.
     */
    @Serializable
    private data class Employee(
        val employee: String,
        val count: Int
    )

    /**
     * Top-level response shape; both lists are required for decoding to succeed.
     */
    @Serializable
    private data class Result(
        val consumptions: List<Consumption>,
        val employees: List<Employee>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "跟进明细"
        /**
         * Also stores the title in this activity's own intent, so code reading the "title" extra
         * later sees the same text.
         */
        intent.putExtra("title", "跟进明细")
        adapter.attach(binding.recycler)

        val data = this.intent.getSerializableExtra("u")
        /**
         * A missing extra or one of another type becomes null here, and the activity backs out
         * before any request is sent; this is what keeps the member!! below from throwing.
         */
        this.member = data as? ShopAccounts.ShopAccount
        if (member == null) {
            onBackPressed()
            return
        }
        title = member?.name
        //请求数据
        val hud = KProgressHUD(this)
            .show()
        ApiRequest("analysis/member/follow_up")
            .param("uid", this.member!!.uid.toString())
            .send {
                // Dismissed before the null check, so the progress spinner also closes when the
                // request yields nothing.
                hud.dismiss()
                // A null response leaves the list empty and shows no error.
                if (it == null) return@send
                try {
                    val t = ApiJson.decode(Result.serializer(), it)
                    buildContent(t)
                } catch (err: Throwable) {
                    // Both decoding errors and exceptions thrown while building rows end up in
                    // this alert.
                    DialogHelper.alert(err.localizedMessage)
                }
            }
    }

    private fun buildContent(result: Result) {
        // Clearing first keeps a repeated call from appending a second copy of every row.
        adapter.clear()
        adapter.add(BalanceItemRow("近一年内的消费单数", "").onBindHolder {
            it.titleView.textSize = 18f
        }.build())
        adapter.add(LineChartItem().withBinder(object : CellBinder {
            @SuppressLint("SimpleDateFormat")
            override fun bind(holder: ViewHolder, position: Int) {
                // Shared by every formatter call and reset to now on each one, so labels do not
                // drift as the axis is redrawn.
                val cal = Calendar.getInstance(Locale.CHINA)
                //配置图表相关信息
                val lineChart: LineChart = holder.itemView.findViewById(R.id.row_line_chart)
                lineChart.legend.setWordWrapEnabled(true)
                lineChart.legend.setDrawInside(false)
                lineChart.legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT)
                lineChart.legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP)
                lineChart.xAxis.setAxisMaximum(11F)
                lineChart.xAxis.setLabelCount(11, false)
                lineChart.xAxis.setGranularityEnabled(true)
                lineChart.xAxis.setLabelRotationAngle(-45f)
                // x values 0..11 are the last twelve months, 11 being the current one
                lineChart.xAxis.setValueFormatter { value, axis ->
                    cal.time = Date()
                    // Value 11 maps to an offset of 0, the current month, and value 0 maps to
                    // eleven months back; roundToInt absorbs float values such as 10.9999.
                    cal.add(Calendar.MONTH, value.roundToInt() - 11)
                    return@setValueFormatter cal.time.format("yy-MM")
                }
                val dataCal = Calendar.getInstance(Locale.CHINA)
                val dFMT = SimpleDateFormat("yy-MM")
                val entries = ArrayList<Entry>()
                // Each of the twelve slots starts at 0 and takes the count of the consumption
                // whose "yy-MM" string matches its month. If two consumptions share a month, the
                // later one in the list wins. Months with no data stay at 0, so the line never has
                // gaps.
                for (i in 0..11) {
                    dataCal.time = Date()
                    // Calendar clamps the day of month, so on the 31st going back one month lands
                    // on the last day of the previous month, which is still the intended month.
                    dataCal.add(Calendar.MONTH, i - 11)
                    val e = Entry(i.toFloat(), 0f)
                    for (cs in result.consumptions) {
                        if (dFMT.format(cs.month) == dFMT.format(dataCal.time)) {
                            e.setY(cs.count.toFloat())
                        }
                    }
                    entries.add(e)
                }
                //折线图数据模型
                val dataSet = LineDataSet(entries, "line")
                dataSet.setDrawHorizontalHighlightIndicator(false)
                dataSet.setColors(listOf(ColorUtils.getColor(Theme.primaryColor())))
                dataSet.setLineWidth(1f)
                dataSet.setHighLightColor(ColorUtils.getColor(R.color.muted))
                dataSet.setCircleHoleColor(ColorUtils.getColor(R.color.white))
                dataSet.setCircleColor(ColorUtils.getColor(Theme.primaryColor()))
                dataSet.setDrawCircles(true)
                dataSet.setDrawCircleHole(true)
                dataSet.setCircleRadius(3f)
                dataSet.setCircleHoleRadius(1f)
                dataSet.setDrawFilled(true)
                dataSet.setFillDrawable(
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(
                            ColorUtils.getColor(Theme.primaryColor()),
                            Color.TRANSPARENT
                        )
                    )
                )
                dataSet.setValueTextSize(12f)
                dataSet.setValueTextColor(ColorUtils.getColor(R.color.muted))
                // Point labels show the count truncated to a whole number, with no decimals.
                dataSet.setValueFormatter { value, _, _, _ ->
                    return@setValueFormatter "${value.toInt()}"
                }
                //加载数据
                dataSet.setMode(LineDataSet.Mode.LINEAR)
                lineChart.setData(LineData(dataSet))
            }
        }).build())
        adapter.add(SpacerItem().build())
        adapter.add(BalanceItemRow("近一年内的员工服务", "").onBindHolder {
            it.titleView.textSize = 18f
        }.build())
        // With no employees, a placeholder row of 120dp takes the pie chart's place.
        if (result.employees.isEmpty()) {
            adapter.add(
                ActionItem(
                    "暂无关联的员工",
                    SizeUtils.dp2px(120f)
                ).build()
            )
        } else {
            adapter.add(PieChartItem().onBindChart {
                val values = result.employees
                com.blankj.utilcode.util.LogUtils.i(values)
                // Each employee gives one slice, in response order; slice sizes are proportional
                // to count.
                val entries = values.map { PieEntry(it.count.toFloat(), it.employee) }
                val ds = PieDataSet(entries, "")
                // The pattern prints the value as a whole number followed by the literal suffix
                // character.
                ds.setValueFormatter { f, _, _, _ ->
                    DecimalFormat("#次").format(f)
                }
                // Asks the theme for exactly one colour per slice.
                ds.setColors(Theme.colors(values.size))
                ds.setYValuePosition(PieDataSet.ValuePosition.OUTSIDE_SLICE)
                ds.setValueTextColor(ColorUtils.getColor(R.color.text))
                ds.setValueTextSize(16f)
                it.chart.setData(PieData(ds))
                it.chart.setCenterText("相关员工")
                it.chart.setCenterTextSize(18f)
                it.chart.description.setText("")
                it.chart.setExtraOffsets(16f, 0f, 16f, 0f)
                // Sets the container height in pixels to the screen width, which gives the pie a
                // roughly square area.
                it.container.layoutParams.height = com.blankj.utilcode.util.ScreenUtils.getScreenWidth()
            }.build())
        }
        adapter.add(SpacerItem().build())
        // The dial intent starts only from the permission callback. ACTION_CALL places the call
        // directly instead of opening the dialer.
        adapter.add(BalanceItemRow("电话回访", "点击拨打")
            .icon(R.drawable.ic_call_black_24dp)
            .onClick { _ ->
                PermissionHelper
                    .of("PHONE")
                    .request(this@MFUDetailActivity, "电话回访需要电话权限！") { _ ->
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:${member?.phone ?: ""}")
                        startActivity(intent)
                    }
            }.build())
        adapter.add(BalanceItemRow("短信回访", "点击前往").icon(R.mipmap.msg).onClick {
            val intent = Intent(Intent.ACTION_VIEW);
            // Opens the messaging app with the member's number filled in, or with no number when
            // phone is null.
            intent.data = Uri.parse("sms:" + (member?.phone ?: ""));
            startActivity(intent)
        }.build())
        //微信回访
        adapter.add(BalanceItemRow("微信回访", "点击前往").icon(R.mipmap.bind_wechat).onClick {
            // When this check fails, tapping the row does nothing.
            if (MiniProgramLauncher.checkInstalled()) {
                //复制手机号到粘贴板
                val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The number is copied because openWXApp only opens the app; the user pastes it
                // there themselves.
                clipboardManager.setPrimaryClip(ClipData.newPlainText("手机号", member?.phone))
                //弹窗询问是否前往微信
                val alert = AlertDialog
                    .Builder(this@MFUDetailActivity)
                    .setTitle("会员手机号已复制")
                    .setMessage("是否前往微信？")
                    .setNegativeButton("取消") { d, _ ->
                        d.dismiss()
                    }
                    .setPositiveButton("确定") { d, _ ->
                        d.dismiss()
                        MiniProgramLauncher.api().openWXApp()
                    }
                    .show()
                // Buttons can be restyled only here, because getButton returns them only after
                // show() has built the dialog.
                alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ColorUtils.getColor(R.color.okColor))
                alert.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ColorUtils.getColor(R.color.muted))
            }
        }.build())
        // A final spacer of height 66f follows the last contact row.
        adapter.add(SpacerItem(" ").height(66f).build())
        // Refresh runs once, after every row has been added, so the list redraws with the complete
        // set.
        adapter.refresh()
    }
}
