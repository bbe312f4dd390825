package distribution

import android.view.View
import com.dortabex.cashier.extension.colorOf
import od.BalanceItemRow
import od.Item
import rd.Theme

/** A title with an editable value on the right (in the theme colour); a tap edits it. */
class EditableRow(private val title: String, private val value: String) {
    private var click: ((View?) -> Unit)? = null

    fun onClick(click: (View?) -> Unit): EditableRow {
        this.click = click
        return this
    }

    fun build(): Item = BalanceItemRow(title, value)
        .bind { it.value.setTextColor(colorOf(Theme.primaryColor())) }
        .onClick { click?.invoke(it) }
        .build()
}
