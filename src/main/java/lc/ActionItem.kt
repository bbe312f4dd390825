package lc

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import od.Item

/**
 * A full-width row of one centred action text (e.g. 切换门店, 退出登录), heightPx high.
 */
class ActionItem(private val text: String, private val heightPx: Int) {
    /** A row of the usual height (48dp). */
    constructor(text: String) : this(text, com.blankj.utilcode.util.SizeUtils.dp2px(48f))

    /** The row's views: the row itself and its text. */
    class ItemViewHolder(val itemView: View) {
        val textView: TextView = itemView as TextView
        val titleView: TextView get() = textView
        val container: View get() = itemView
        val text: TextView get() = textView
        fun titleView(): TextView = textView
        fun textView(): TextView = textView
        fun container(): View = itemView
    }

    private val stylers = mutableListOf<(ItemViewHolder) -> Unit>()
    private var click: ((View) -> Unit)? = null

    fun styleTitle(styler: (ItemViewHolder) -> Unit): ActionItem {
        stylers.add(styler)
        return this
    }

    fun style(styler: (ItemViewHolder) -> Unit) = styleTitle(styler)
    fun styler(styler: (ItemViewHolder) -> Unit) = styleTitle(styler)
    fun bind(styler: (ItemViewHolder) -> Unit) = styleTitle(styler)
    fun onBind(styler: (ItemViewHolder) -> Unit) = styleTitle(styler)

    fun onClick(click: (View) -> Unit): ActionItem {
        this.click = click
        return this
    }

    fun build(): Item = Item("lc.ActionItem", { parent ->
        TextView(parent.context).apply {
            gravity = Gravity.CENTER
            textSize = 16f
            setBackgroundColor(Color.WHITE)
        }
    }, { view ->
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        val holder = ItemViewHolder(view)
        holder.textView.text = text
        holder.textView.setTextColor(Color.DKGRAY)
        holder.textView.textSize = 16f
        stylers.forEach { it(holder) }
    }, click)
}
