package od

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import kb.ViewHolder

/** A read-only row: a title on the left, its value on the right; binder restyles it. */
class InfoCell(private val title: String, private val value: String) {
    private var binder: CellBinder? = null

    fun binder(binder: CellBinder): InfoCell {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("od.InfoCell", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, 0, pad, 0)
            setBackgroundColor(Color.WHITE)
            minimumHeight = SizeUtils.dp2px(48f)
            addView(TextView(ctx).apply { tag = "title"; textSize = 16f; setTextColor(Color.DKGRAY) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply { tag = "value"; textSize = 15f; setTextColor(Color.GRAY) })
        }
    }, { view ->
        view.findViewWithTag<TextView>("title").text = title
        view.findViewWithTag<TextView>("value").text = value
        binder?.bind(ViewHolder(view), 0)
    })
}
