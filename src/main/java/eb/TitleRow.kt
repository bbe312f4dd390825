package eb

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import od.Item

/**
 * A page title row: the title (view row_text) over an optional subtitle; styler restyles the row
 * once it is bound (holder, position).
 */
class TitleRow(private val title: String, private val subtitle: String = "") {
    private var styler: ((RecyclerView.ViewHolder, Int) -> Unit)? = null

    fun styler(styler: (RecyclerView.ViewHolder, Int) -> Unit): TitleRow {
        this.styler = styler
        return this
    }

    fun build(): Item = Item("eb.TitleRow", { parent ->
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(TextView(context).apply { id = R.id.row_text; textSize = 18f })
            addView(TextView(context).apply { id = R.id.row_text_title; textSize = 13f })
        }
    }, { view ->
        view.findViewById<TextView>(R.id.row_text).text = title
        view.findViewById<TextView>(R.id.row_text_title).apply {
            text = subtitle
            visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
        }
        styler?.invoke(object : RecyclerView.ViewHolder(view) {}, 0)
    })
}
