package od

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dortabex.cashier.R
import kb.ViewHolder

/**
 * A large row (layout cell_sub_title2): an icon, a big title (a balance, an amount, a state) with
 * its detail below; binder restyles the views, onClick runs on a tap.
 */
class BalanceCell(private val title: String, private val detail: String) {
    class Holder(val itemView: View) {
        fun iconView(): ImageView = itemView.findViewById(R.id.cell_sub2_icon)
        fun titleView(): TextView = itemView.findViewById(R.id.cell_sub2_title)
        fun detailView(): TextView = itemView.findViewById(R.id.cell_sub2_detail)
        fun guideView(): TextView = itemView.findViewById(R.id.cell_sub2_guide_text)
    }

    private var iconRes = 0
    private var binder: CellBinder? = null
    private var configure: ((Holder) -> Unit)? = null
    private var click: ((View) -> Unit)? = null

    fun icon(res: Int): BalanceCell {
        iconRes = res
        return this
    }

    private var imageUrl: String? = null

    /** The icon is the image at url, with res shown until it loads. */
    fun image(res: Int, url: String?): BalanceCell {
        iconRes = res
        imageUrl = url
        return this
    }

    fun binder(binder: CellBinder): BalanceCell {
        this.binder = binder
        return this
    }

    fun cellBinder(binder: CellBinder): BalanceCell = binder(binder)

    fun configure(configure: (Holder) -> Unit): BalanceCell {
        this.configure = configure
        return this
    }

    fun onClick(click: (View) -> Unit): BalanceCell {
        this.click = click
        return this
    }

    fun build(): Item = Item("od.BalanceCell", { parent ->
        LayoutInflater.from(parent.context).inflate(R.layout.cell_sub_title2, parent, false)
    }, { view ->
        val holder = Holder(view)
        holder.iconView().visibility = if (iconRes != 0) View.VISIBLE else View.GONE
        if (iconRes != 0) holder.iconView().setImageResource(iconRes)
        if (!imageUrl.isNullOrEmpty()) com.dortabex.cashier.extension.loadImage(holder.iconView(), imageUrl, iconRes)
        holder.titleView().text = title
        holder.detailView().text = detail
        holder.guideView().text = ""
        view.findViewById<View>(R.id.cell_sub2_swipe).visibility = if (click != null) View.VISIBLE else View.GONE
        binder?.bind(ViewHolder(view), 0)
        configure?.invoke(holder)
        holder.guideView().visibility = if (holder.guideView().text.isEmpty()) View.GONE else View.VISIBLE
    }, click)
}
