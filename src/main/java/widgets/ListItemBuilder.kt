package widgets

import android.graphics.Color
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * A row of a title and a switch on the right; the screen fills both in onBind (or configure).
 */
class ListItemBuilder {
    class Holder(val root: View) {
        fun rootView(): View = root
        fun title(): TextView = root.findViewWithTag("title")
        fun titleView(): TextView = title()
        fun switchView(): CompoundButton = root.findViewWithTag("switch")
    }

    private var binder: ((Holder) -> Unit)? = null

    fun onBind(binder: (Holder) -> Unit): ListItemBuilder {
        this.binder = binder
        return this
    }

    fun configure(binder: (Holder) -> Unit) = onBind(binder)

    fun build(): Item = Item("widgets.ListItemBuilder", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, 0, pad, 0)
            setBackgroundColor(Color.WHITE)
            minimumHeight = SizeUtils.dp2px(56f)
            addView(TextView(ctx).apply { tag = "title"; textSize = 16f; setTextColor(Color.DKGRAY) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(SwitchCompat(ctx).apply { tag = "switch" })
        }
    }, { view -> binder?.invoke(Holder(view)) })
}
