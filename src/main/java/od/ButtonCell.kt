package od

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.ThemeManager

/**
 * A full-width button row in the theme colour; style (or customize) restyles the button, onClick
 * runs on a tap of the button.
 */
class ButtonCell(private val title: String) {
    private var styler: ((Button) -> Unit)? = null
    private var click: ((Button) -> Unit)? = null

    fun style(styler: (Button) -> Unit): ButtonCell {
        this.styler = styler
        return this
    }

    fun customize(styler: (Button) -> Unit): ButtonCell = style(styler)

    fun onClick(click: (Button) -> Unit): ButtonCell {
        this.click = click
        return this
    }

    fun build(): Item = Item("od.ButtonCell", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        FrameLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(Button(ctx).apply { tag = "button"; setTextColor(Color.WHITE) },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(48f)))
        }
    }, { view ->
        val button = view.findViewWithTag<Button>("button")
        button.text = title
        button.backgroundTintList = getColorStateList(ThemeManager.primaryColor)
        button.setOnClickListener { click?.invoke(button) }
        styler?.invoke(button)
    })
}
