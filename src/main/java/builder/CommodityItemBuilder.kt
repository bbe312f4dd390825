package builder

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.fenbenor.data.CommoditySync
import com.fenbenor.extension.toMoneyString
import od.Item

/**
 * A commodity row of an indexed list: a check icon, the commodity's name and its price label (the
 * label the list ticks and edits). onBind runs after the row is filled, with the row's views.
 */
class CommodityItemBuilder(private val commodity: CommoditySync.Commodity) {
    class Holder(val itemView: View, val icon: ImageView, val label: TextView)

    private var binder: ((Holder) -> Unit)? = null

    fun onBind(binder: (Holder) -> Unit): CommodityItemBuilder {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("builder.CommodityItemBuilder", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(pad, 0, pad * 2, 0)
            minimumHeight = SizeUtils.dp2px(52f)
            addView(ImageView(ctx).apply { tag = "icon" }, LinearLayout.LayoutParams(SizeUtils.dp2px(24f), SizeUtils.dp2px(24f)))
            addView(TextView(ctx).apply { tag = "title"; textSize = 16f; setTextColor(Color.DKGRAY); setPadding(pad / 2, 0, 0, 0) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply { tag = "label"; textSize = 15f; setPadding(pad / 2, pad / 4, pad / 2, pad / 4) })
        }
    }, { view ->
        val holder = Holder(view, view.findViewWithTag("icon"), view.findViewWithTag("label"))
        holder.icon.setImageResource(R.mipmap.check_alt)
        view.findViewWithTag<TextView>("title").text = commodity.commodity
        holder.label.background = null
        holder.label.setTextColor(Color.GRAY)
        holder.label.text = commodity.price.toMoneyString()
        binder?.invoke(holder)
    })
}
