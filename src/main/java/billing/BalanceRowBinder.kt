package billing

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.BalanceItemRow
import od.Item

/**
 * The views of a bill-detail row that BillDetailActivity restyles: a gap above the row (header),
 * the row's icon, title and value, and a gap below it (spacer, height 0 unless set).
 */
class BalanceHolder(val header: View, val icon: ImageView, val title: TextView, val value: TextView, val spacer: View)

/**
 * A BalanceItemRow whose views are handed to a binder after the row's own binding.
 */
class BoundBalanceRow(private val row: BalanceItemRow, private val binder: (BalanceHolder) -> Unit) {
    fun build(): Item {
        val base = row.build()
        return Item("billing.BoundBalanceRow", { parent ->
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                addView(View(context).apply { tag = "header" },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(12f)))
                addView(base.create(this),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(View(context).apply { tag = "spacer" },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))
            }
        }, { view ->
            val box = view as ViewGroup
            val inner = box.getChildAt(1)
            base.bind(inner)
            val header = box.getChildAt(0)
            val spacer = box.getChildAt(2)
            // Recycled rows start from the defaults before this row's binder runs.
            header.visibility = View.VISIBLE
            spacer.layoutParams.height = 0
            binder(BalanceHolder(header, inner.findViewWithTag("icon"), inner.findViewWithTag("title"),
                inner.findViewWithTag("value"), spacer))
        }, base.click)
    }
}

fun BalanceItemRow.bind(binder: (BalanceHolder) -> Unit): BoundBalanceRow = BoundBalanceRow(this, binder)
