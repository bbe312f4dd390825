package row

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * A headline row: one large centred text (an amount, a title); the screen fills it in onBind.
 */
class ListItemBuilder2 {
    class Holder(val root: View) {
        fun textView(): TextView = root.findViewWithTag("text")
    }

    private var binder: ((Holder) -> Unit)? = null

    fun onBind(binder: (Holder) -> Unit): ListItemBuilder2 {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("row.ListItemBuilder2", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(24f)
        LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(TextView(ctx).apply { tag = "text"; textSize = 32f; setTextColor(Color.DKGRAY) })
        }
    }, { view -> binder?.invoke(Holder(view)) })
}
