package lib.cashier.core.feature.marketing.item

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * One card of a marketing flow's step list: a title, its text and, on the step the shop is at, an
 * action button. Cards before the current step show as done.
 */
abstract class MarketingItem {
    abstract val title: String
    abstract fun text(): String
    /** The current step's button text; null for a card without an action. */
    open val action: String? = null
    open fun onAction(host: Activity, index: Int) {}

    fun build(host: Activity, index: Int, current: Int): Item = Item("marketing.item", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(TextView(ctx).apply { tag = "title"; textSize = 17f; setTextColor(Color.DKGRAY) })
            addView(TextView(ctx).apply { tag = "text"; textSize = 14f; setTextColor(Color.GRAY) })
            addView(Button(ctx).apply { tag = "action" })
        }
    }, { view ->
        val done = index < current
        view.findViewWithTag<TextView>("title").text = if (done) "$title（已完成）" else title
        view.findViewWithTag<TextView>("text").text = text()
        val button = view.findViewWithTag<Button>("action")
        button.visibility = if (index == current && action != null) View.VISIBLE else View.GONE
        button.text = action ?: ""
        button.setOnClickListener { onAction(host, index) }
    })
}
