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
 */
class BalanceItemRow(private val title: String, private val value: String) {
    private var iconRes = 0
    private var iconUrl: String? = null
    private var click: ((View) -> Unit)? = null

    fun icon(res: Int, url: String? = null): BalanceItemRow {
        iconRes = res
        iconUrl = url
        return this
    }

    fun onClick(click: (View?) -> Unit): BalanceItemRow {
        this.click = { click(it) }
        return this
    }

    fun build(): Item = Item("od.BalanceItemRow", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, 0, pad, 0)
            setBackgroundColor(Color.WHITE)
            minimumHeight = SizeUtils.dp2px(56f)
            addView(ImageView(ctx).apply { tag = "icon" },
                LinearLayout.LayoutParams(SizeUtils.dp2px(36f), SizeUtils.dp2px(36f)).apply {
                    rightMargin = SizeUtils.dp2px(8f)
                })
            addView(TextView(ctx).apply { tag = "title"; textSize = 16f; setTextColor(Color.DKGRAY) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply { tag = "value"; textSize = 15f; setTextColor(Color.GRAY) })
        }
    }, { view ->
        val icon = view.findViewWithTag<ImageView>("icon")
        val url = iconUrl
        when {
            !url.isNullOrEmpty() -> {
                icon.visibility = View.VISIBLE
                icon.loadImg(view.context, url, iconRes)
            }
            iconRes != 0 -> {
                icon.visibility = View.VISIBLE
                icon.setImageResource(iconRes)
            }
            else -> icon.visibility = View.GONE
        }
        view.findViewWithTag<TextView>("title").text = title
        view.findViewWithTag<TextView>("value").text = value
    }, click)
}
