package od

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils

/**
 * Placeholder row for an empty list: an image, the title and a message below it.
 */
class EmptyItem(private val title: String, private val message: String) {
    class Views(val root: View) {
        fun container(): View = root
        fun image(): ImageView = root.findViewWithTag("image")
        fun title(): TextView = root.findViewWithTag("title")
        fun message(): TextView = root.findViewWithTag("message")
        fun icon(): ImageView = image()
        fun text(): TextView = message()
        fun subtitle(): TextView = message()
        fun iconView(): ImageView = image()
        val image: ImageView get() = image()
    }

    private var styler: ((Views) -> Unit)? = null

    fun style(styler: (Views) -> Unit): EmptyItem {
        this.styler = styler
        return this
    }

    fun build(): Item = Item("od.EmptyItem", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(32f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(ctx).apply { tag = "image"; visibility = View.GONE },
                LinearLayout.LayoutParams(SizeUtils.dp2px(96f), SizeUtils.dp2px(96f)))
            addView(TextView(ctx).apply { tag = "title"; textSize = 16f; gravity = Gravity.CENTER })
            addView(TextView(ctx).apply { tag = "message"; textSize = 14f; gravity = Gravity.CENTER })
        }
    }, { view ->
        val views = Views(view)
        views.title().text = title
        views.message().text = message
        styler?.invoke(views)
        // a styler may give the message its text
        views.message().visibility = if (views.message().text.isEmpty()) View.GONE else View.VISIBLE
    })

    fun configure(styler: (Views) -> Unit): EmptyItem = style(styler)

    fun bind(styler: (Views) -> Unit): EmptyItem = style(styler)

    fun onBind(styler: (Views) -> Unit): EmptyItem = style(styler)
}
