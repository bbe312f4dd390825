package od

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.loadImg

/**
 * Row of a title with a value (an amount, or an action word) on the right, and an optional icon
 * on the left: a remote image when a url is given, the resource otherwise and as its placeholder.
 * A thin header line sits above the row and an empty spacer (0dp unless a binder sizes it) below.
 */
class BalanceItemRow(private val title: String, private val value: String) {
    open class Holder(val root: View) {
        val header: View = root.findViewWithTag("header")
        val icon: ImageView = root.findViewWithTag("icon")
        val title: TextView = root.findViewWithTag("title")
        val value: TextView = root.findViewWithTag("value")
        val spacer: View = root.findViewWithTag("spacer")
        fun iconView(): ImageView = icon
        /** The value view, as the stylers name it. */
        val view: TextView get() = value
    }

    private var iconRes = 0
    private var iconUrl: String? = null
    private var click: ((View) -> Unit)? = null
    private var binder: ((Holder) -> Unit)? = null

    fun icon(res: Int, url: String? = null): BalanceItemRow {
        iconRes = res
        iconUrl = url
        return this
    }

    fun onClick(click: (View) -> Unit): BalanceItemRow {
        this.click = { click(it) }
        return this
    }

    /** Runs after the row has filled its views, so a screen can restyle them. */
    fun bind(binder: (Holder) -> Unit): BalanceItemRow {
        this.binder = binder
        return this
    }

    /** The row's views under the names the balance screens' stylers read. */
    class ListItemHolder(root: View) : Holder(root) {
        val titleView: TextView get() = title
        val valueView: TextView get() = value
    }

    /** Runs after the row has filled its views (the balance screens' stylers). */
    fun style(styler: (ListItemHolder) -> Unit): BalanceItemRow = bind { styler(it as ListItemHolder) }
    fun onBindHolder(styler: (ListItemHolder) -> Unit): BalanceItemRow = style(styler)

    fun build(): Item = Item("od.BalanceItemRow", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(View(ctx).apply { tag = "header"; setBackgroundColor(Color.parseColor("#EEEEEE")) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, 0, pad, 0)
                minimumHeight = SizeUtils.dp2px(48f)
                addView(ImageView(ctx).apply { tag = "icon" },
                    LinearLayout.LayoutParams(SizeUtils.dp2px(36f), SizeUtils.dp2px(36f)).apply {
                        rightMargin = SizeUtils.dp2px(8f)
                    })
                addView(TextView(ctx).apply { tag = "title"; textSize = 16f; setTextColor(Color.DKGRAY) },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The value carries the id the screens look it up by when they change it in place.
                addView(TextView(ctx).apply { tag = "value"; id = com.dortabex.cashier.R.id.cell_link_higher_detail; textSize = 15f; setTextColor(Color.GRAY); gravity = Gravity.END })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(View(ctx).apply { tag = "spacer" },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0))
        }
    }, { view ->
        // Rows of this kind share recycled views, so every view is reset before the binder runs.
        val holder = ListItemHolder(view)
        holder.header.visibility = View.VISIBLE
        holder.spacer.layoutParams.height = 0
        holder.icon.imageTintList = null
        holder.title.textSize = 16f
        holder.title.setTextColor(Color.DKGRAY)
        holder.value.textSize = 15f
        holder.value.setTextColor(Color.GRAY)
        holder.value.minLines = 0
        holder.value.maxLines = Int.MAX_VALUE
        val url = iconUrl
        when {
            !url.isNullOrEmpty() -> {
                holder.icon.visibility = View.VISIBLE
                holder.icon.loadImg(view.context, url, iconRes)
            }
            iconRes != 0 -> {
                holder.icon.visibility = View.VISIBLE
                holder.icon.setImageResource(iconRes)
            }
            else -> holder.icon.visibility = View.GONE
        }
        holder.title.text = title
        holder.value.text = value
        binder?.invoke(holder)
    }, click)

    // The same steps under the names other screens call.
    fun onBind(binder: (Holder) -> Unit): BalanceItemRow = bind(binder)
    fun styler(styler: (Holder) -> Unit): BalanceItemRow = bind(styler)
    fun setIcon(res: Int, url: String? = null): BalanceItemRow = icon(res, url)
    fun setOnClick(click: (View) -> Unit): BalanceItemRow = onClick(click)
}
