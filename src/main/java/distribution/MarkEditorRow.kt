package distribution

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import kb.ViewHolder
import od.CellBinder
import od.Item

/** The bill's remark: a multi-line editor (id cell_distribution_mark_editor) holding text. */
class MarkEditorRow(private val text: String) {
    private var binder: CellBinder? = null

    fun binder(binder: CellBinder): MarkEditorRow {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("distribution.MarkEditorRow", { parent ->
        val pad = SizeUtils.dp2px(16f)
        FrameLayout(parent.context).apply {
            setBackgroundColor(Color.WHITE)
            setPadding(pad, pad / 2, pad, pad / 2)
            addView(EditText(parent.context).apply {
                id = R.id.cell_distribution_mark_editor
                hint = "填写备注"
                gravity = Gravity.TOP or Gravity.START
                minLines = 3
                textSize = 15f
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }, { view ->
        view.findViewById<EditText>(R.id.cell_distribution_mark_editor).apply {
            isEnabled = true
            setText(text)
        }
        binder?.bind(ViewHolder(view), 0)
    })
}
