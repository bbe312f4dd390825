package com.dortabex.cashier.app.analysis

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.BillChartActivity
import com.dortabex.cashier.app.analysis.activity.BillSellTypeChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeAppointedChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeCommissionActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeGenderChartActivity
import com.dortabex.cashier.app.analysis.activity.EmployeeMCChartActivity
import com.dortabex.cashier.app.analysis.activity.GenderChartActivity
import com.dortabex.cashier.app.analysis.activity.MCChartActivity
import com.dortabex.cashier.app.cashier.commodity
import com.dortabex.cashier.app.cashier.openShopSelling
import com.dortabex.cashier.app.cashier.walkInTicket
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.testing.backTo
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.syncNow
import com.dortabex.cashier.testing.waitUntil
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.views
import com.github.mikephil.charting.charts.HorizontalBarChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Calendar

/** The screen's chart, once its data has come. */
private fun Activity.chart(): HorizontalBarChart {
    val chart = window.decorView.views().filterIsInstance<HorizontalBarChart>().first()
    assertTrue("no chart data on ${javaClass.simpleName}", waitUntil { chart.data != null })
    return chart
}

/** The stacked values of every bar. */
private fun HorizontalBarChart.bars(): List<List<Float>> = data.getDataSetByIndex(0).values.map { it.yVals.toList() }

private fun HorizontalBarChart.x(): List<String> = (0 until bars().size).map { xAxis.valueFormatter.getFormattedValue(it.toFloat(), xAxis) }

/** Taps the chart until the marker shows the bar of x label x; the marker's text. */
private fun HorizontalBarChart.tapBar(x: String): String {
    val content = (marker as View).findViewById<TextView>(R.id.marker_bill_content)
    repeat(bars().size) {
        performClick()
        if (content.text.startsWith(x)) return content.text.toString()
    }
    throw AssertionError("no bar $x: ${content.text}")
}

private fun List<Float>.near(vararg v: Number) = assertEquals(v.map { it.toFloat() }, this)

/** Jobs 69 to 73: the shop's sales, takings, stored-value and customer charts, and the employee charts. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ChartsTest {

    @Test
    fun theShopChartsShowTheLastDaysBillsAndTheMarkerTheTappedBar() {
        val server = startServer()
        try {
            val shop = openShopSelling(ShopCate.Project)
            val boss = server.boss()
            val ann = server.person("安娜", 3, sex = 2)
            val bob = server.person("鲍勃", 3, sex = 1)
            val vip = server.card(ann, "VIP卡", 3, money = 500)
            val price = server.card(bob, "会员价卡", 12, money = 300)
            server.commodity("剪发", 30, ShopCate.Project)
            syncNow()
            walkInTicket(shop, "剪发").finish() // by the 散客 card 女
            backTo(shop)
            server.bill(boss, ann, 0, listOf(vip to 50))
            server.bill(boss, ann, 2, listOf(2 to 20))
            server.bill(boss, bob, 0, listOf(price to 40))
            server.bill(boss, bob, 0, listOf(0 to 10), daysAgo(1))
            val reports = openReports(shop)
            val today = java.text.SimpleDateFormat("MM-dd").format(java.util.Date())

            reports.tap("销售")
            val sales = next(BillSellTypeChartActivity::class.java).chart()
            assertEquals(7, sales.bars().size)
            assertEquals(today, sales.x().last())
            sales.bars()[6].near(120, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0)
            sales.bars()[5].near(10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            val marker = sales.tapBar(today)
            assertTrue(marker, marker.contains("项目: ¥120.00") && marker.contains("商品: ¥20.00") && marker.contains("总计：¥140.00"))

            reports.tap("收款")
            next(BillChartActivity::class.java).chart().bars()[6].near(30, 0, 20, 0, 0) // card payments are no takings

            reports.tap("储值卡消耗")
            next(MCChartActivity::class.java).chart().bars()[6].near(50, 40, 0)

            reports.tap("男女客")
            val gender = next(GenderChartActivity::class.java).chart()
            val month = java.text.SimpleDateFormat("yyyy年MM月").format(java.util.Date())
            val male = if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) == 1) 1 else 2
            gender.bars().last().near(male, 3, 0)
            val counts = gender.tapBar(month)
            assertTrue(counts, counts.contains("女客: 3") && counts.contains("总计：${male + 3}"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun theEmployeeChartsShowEachStaffMembersMonthAndAnotherMonthIsPicked() {
        val server = startServer()
        try {
            val shop = openNewShop()
            val boss = server.boss()
            val li = server.person("小李", 2)
            val wang = server.person("小王", 5, sex = 2)
            val ann = server.person("安娜", 3, sex = 2)
            val vip = server.card(ann, "VIP卡", 3, money = 500)
            server.bill(boss, 0, 0, listOf(0 to 60), employees = listOf(li))
            server.bill(boss, ann, 0, listOf(vip to 80), employees = listOf(li, wang), appointed = true)
            val lastMonth = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1); set(Calendar.HOUR_OF_DAY, 12) }
            server.bill(boss, 0, 0, listOf(1 to 30), lastMonth.time, employees = listOf(wang))
            val reports = openReports(shop)

            reports.tap("业绩")
            val perf = next(EmployeeChartActivity::class.java)
            var chart = perf.chart()
            assertEquals(listOf("店长", "小李", "小王"), chart.x())
            assertEquals(listOf(listOf(0f, 0f), listOf(60f, 40f), listOf(0f, 40f)), chart.bars())

            // the month menu: eight months, the one shown can't be picked again
            perf.findViewById<View>(R.id.employee_chart_btn).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            assertEquals(8, menu.menu.size())
            assertFalse(menu.menu.getItem(0).isEnabled)
            val old = chart.data
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
            assertTrue(waitUntil { chart.data !== old })
            assertEquals(listOf(listOf(0f, 0f), listOf(0f, 0f), listOf(30f, 0f)), chart.bars())

            reports.tap("提成")
            chart = next(EmployeeCommissionActivity::class.java).chart()
            assertEquals(listOf(listOf(0f), listOf(14f), listOf(8f)), chart.bars())

            reports.tap("划储值卡")
            chart = next(EmployeeMCChartActivity::class.java).chart()
            assertEquals(listOf(listOf(0f), listOf(40f), listOf(40f)), chart.bars())

            reports.tap("指定客")
            chart = next(EmployeeAppointedChartActivity::class.java).chart()
            assertEquals(listOf(listOf(0f, 0f), listOf(1f, 1f), listOf(1f, 0f)), chart.bars())

            reports.tap("男女客", nth = 1) // the one under 员工报表
            chart = next(EmployeeGenderChartActivity::class.java).chart()
            assertEquals(listOf(listOf(0f, 0f, 0f), listOf(0f, 1f, 1f), listOf(0f, 1f, 0f)), chart.bars())
            val marker = chart.tapBar("小李")
            assertTrue(marker, marker.contains("女客: 1") && marker.contains("未知: 1") && marker.contains("总计：2"))
        } finally {
            server.stop()
        }
    }
}
