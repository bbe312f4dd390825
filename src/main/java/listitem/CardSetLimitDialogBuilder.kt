package listitem

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.utils.ThemeManager
import com.fenbenor.extension.getColor2
import od.Item

/**
 * The type selector over a card's commodity list: one choice per card type (the selected one in the
 * theme's colour) and, given onEdit, a "+" that edits which types the card pays for.
 */
class CardSetLimitDialogBuilder(
    private val titles: List<String>,
    private val selected: Int,
    private val onSelect: (Int) -> Unit,
    private val onEdit: (() -> Unit)?
) {
    fun build(): Item = Item("listitem.CardSetLimitDialogBuilder", { parent ->
        LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(SizeUtils.dp2px(8f), SizeUtils.dp2px(6f), SizeUtils.dp2px(8f), SizeUtils.dp2px(6f))
        }
    }, { view ->
        val bar = view as LinearLayout
        bar.removeAllViews()
        val ctx = bar.context
        (if (onEdit != null) titles + "+" else titles).forEachIndexed { i, t ->
            bar.addView(TextView(ctx).apply {
                text = t
                gravity = Gravity.CENTER
                textSize = 15f
                setPadding(SizeUtils.dp2px(12f), SizeUtils.dp2px(8f), SizeUtils.dp2px(12f), SizeUtils.dp2px(8f))
                if (i == selected) {
                    setTextColor(Color.WHITE)
                    setBackgroundColor(ThemeManager.primaryColor.getColor2())
                } else {
                    setTextColor(Color.DKGRAY)
                }
                setOnClickListener { if (i < titles.size) onSelect(i) else onEdit?.invoke() }
            })
        }
    })
}
