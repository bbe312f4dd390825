package cells

import android.view.ViewGroup
import android.widget.FrameLayout
import android.graphics.Color
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.github.mikephil.charting.charts.LineChart
import kb.ViewHolder
import od.CellBinder
import od.Item

/**
 * A row holding one line chart (id row_line_chart), 240dp high; its binder configures the chart and
 * sets its data.
 */
class LineChartItem {
    private var binder: CellBinder? = null

    fun withBinder(binder: CellBinder): LineChartItem {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("cells.LineChartItem", { parent ->
        FrameLayout(parent.context).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(240f))
            addView(LineChart(parent.context).apply { id = R.id.row_line_chart },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }, { view -> binder?.bind(ViewHolder(view), 0) })
}
