package summary

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * Header of a month's turnover: the month (tapped to pick another), the takings, the bill count and
 * the card use of the month.
 */
class SummaryHeader {
    class Views(val root: View) {
        fun monthView(): TextView = root.findViewWithTag("month")
        fun amountView(): TextView = root.findViewWithTag("amount")
        fun countView(): TextView = root.findViewWithTag("count")
        fun dcAmountView(): TextView = root.findViewWithTag("dc_amount")
    }

    private var binder: ((Views) -> Unit)? = null

    fun bind(binder: (Views) -> Unit): SummaryHeader {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("summary.SummaryHeader", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        fun line(label: String, tag: String, size: Float) = LinearLayout(ctx).apply {
            addView(TextView(ctx).apply { text = label; textSize = 14f; setTextColor(Color.GRAY) })
            addView(TextView(ctx).apply { this.tag = tag; textSize = size; setTextColor(Color.DKGRAY) })
        }
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(TextView(ctx).apply { tag = "month"; textSize = 16f; setTextColor(Color.DKGRAY) })
            addView(line("营业额：", "amount", 24f))
            addView(line("开单：", "count", 14f))
            addView(line("耗卡：", "dc_amount", 14f))
        }
    }, { view -> binder?.invoke(Views(view)) })
}
