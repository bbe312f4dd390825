package charts

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.blankj.utilcode.util.SizeUtils
import com.github.mikephil.charting.charts.PieChart
import od.Item

/**
 * A row holding one pie chart (300dp high unless the binder sizes the container); its binder gets the
 * chart and the row's container.
 */
class PieChartItem {
    class Holder(val container: View, val chart: PieChart)

    private var binder: ((Holder) -> Unit)? = null

    fun onBindChart(binder: (Holder) -> Unit): PieChartItem {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("charts.PieChartItem", { parent ->
        FrameLayout(parent.context).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(300f))
            addView(PieChart(parent.context).apply { tag = "chart" },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }, { view -> binder?.invoke(Holder(view, view.findViewWithTag("chart"))) })
}
