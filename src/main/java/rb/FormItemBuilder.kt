package rb

import android.graphics.Color
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * A text field row of a form: a floating-hint input (configure/bind sets it up), the typed value
 * handed to onChange/save at every edit, and a validator whose message shows under the field as the
 * user types and when the list is validated (ItemAdapter.validate).
 */
class FormItemBuilder {
    class Holder(val root: View) {
        val layout: TextInputLayout = root.findViewWithTag("layout")
        val input: TextInputEditText = root.findViewWithTag("input")
        val editText: TextInputEditText get() = input
    }

    private var setup: ((Holder) -> Unit)? = null
    private var change: ((String) -> Unit)? = null
    private var check: ((String) -> String?)? = null
    private var value = ""
    private var bound: Holder? = null
    private var watcher: TextWatcher? = null

    fun configure(setup: (Holder) -> Unit): FormItemBuilder {
        this.setup = setup
        return this
    }

    fun onChange(change: (String) -> Unit): FormItemBuilder {
        this.change = change
        return this
    }

    fun validator(check: (String) -> String?): FormItemBuilder {
        this.check = check
        return this
    }

    // The same steps under the names other screens call.
    fun bind(setup: (Holder) -> Unit) = configure(setup)
    fun save(change: (String) -> Unit) = onChange(change)
    fun validate(check: (String) -> String?) = validator(check)

    fun build(): Item {
        val item = Item("rb.FormItemBuilder", { parent ->
            val ctx = parent.context
            val pad = SizeUtils.dp2px(16f)
            LinearLayout(ctx).apply {
                setBackgroundColor(Color.WHITE)
                setPadding(pad, pad / 2, pad, pad / 2)
                val layout = TextInputLayout(ctx).apply { tag = "layout" }
                layout.addView(TextInputEditText(layout.context).apply { tag = "input" })
                addView(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }, { view ->
            val holder = Holder(view)
            // rows of this kind share recycled views: the last row's watcher and settings go first
            (holder.input.getTag(TAG_WATCHER) as? TextWatcher)?.let { holder.input.removeTextChangedListener(it) }
            holder.layout.error = null
            holder.layout.isCounterEnabled = false
            holder.input.inputType = InputType.TYPE_CLASS_TEXT
            holder.input.setText("")
            bound = holder
            setup?.invoke(holder)
            value = holder.input.text?.toString() ?: ""
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    value = s?.toString() ?: ""
                    change?.invoke(value)
                    holder.layout.error = check?.invoke(value)
                }
            }
            this.watcher = watcher
            holder.input.setTag(TAG_WATCHER, watcher)
            holder.input.addTextChangedListener(watcher)
        })
        item.check = {
            val msg = check?.invoke(value)
            // the message shows only while the row's view still holds this row
            bound?.takeIf { it.input.getTag(TAG_WATCHER) === watcher }?.layout?.error = msg
            msg == null
        }
        return item
    }

    private companion object {
        val TAG_WATCHER = com.dortabex.cashier.R.id.recycler
    }
}
