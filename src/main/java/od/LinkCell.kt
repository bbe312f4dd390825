package od

import android.content.Intent
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView
import com.dortabex.cashier.R
import com.dortabex.cashier.app.web.activity.BrowserActivity
import kb.ViewHolder

/**
 * An agreement row (layout cell_licence): a check box, ticked at first, and the title of a page
 * that opens in the browser when tapped; binder reaches the views.
 */
class LinkCell(private val url: String) {
    private var title = ""
    private var binder: CellBinder? = null

    fun setTitle(title: String): LinkCell {
        this.title = title
        return this
    }

    fun binder(binder: CellBinder): LinkCell {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("od.LinkCell", { parent ->
        LayoutInflater.from(parent.context).inflate(R.layout.cell_licence, parent, false)
    }, { view ->
        view.findViewById<CheckBox>(R.id.cell_licence_checkbox).isChecked = true
        val text = view.findViewById<TextView>(R.id.cell_licence_text)
        text.text = "我已阅读并同意《$title》"
        text.setOnClickListener {
            it.context.startActivity(Intent(it.context, BrowserActivity::class.java).putExtra("url", url))
        }
        binder?.bind(ViewHolder(view), 0)
    })
}
