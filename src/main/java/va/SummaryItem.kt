package va

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * Summary block of a day's bills: the day, the bill count, and the cash and card takings.
 */
class SummaryItem {
    class Views(val root: View) {
        fun dateText(): TextView = root.findViewWithTag("date")
        fun countText(): TextView = root.findViewWithTag("count")
        fun cashText(): TextView = root.findViewWithTag("cash")
        fun cardText(): TextView = root.findViewWithTag("card")
    }

    private var binder: ((Views) -> Unit)? = null

    fun onBind(binder: (Views) -> Unit): SummaryItem {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("va.SummaryItem", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(TextView(ctx).apply { tag = "date"; textSize = 14f; setTextColor(Color.GRAY) })
            addView(TextView(ctx).apply { tag = "count"; textSize = 24f; setTextColor(Color.DKGRAY) })
            addView(TextView(ctx).apply { tag = "cash"; textSize = 14f; setTextColor(Color.DKGRAY) })
            addView(TextView(ctx).apply { tag = "card"; textSize = 14f; setTextColor(Color.DKGRAY) })
        }
    }, { view -> binder?.invoke(Views(view)) })
}
