package goodsitem

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/** The card at the top of a goods list that adds a goods: an icon over a label. */
class AddCardItem {
    class Holder(val root: View) {
        fun icon(): ImageView = root.findViewWithTag("icon")
        fun label(): TextView = root.findViewWithTag("label")
    }

    private var binder: ((Holder) -> Unit)? = null
    private var click: ((View) -> Unit)? = null

    fun bind(binder: (Holder) -> Unit): AddCardItem {
        this.binder = binder
        return this
    }

    fun onClick(click: (View) -> Unit): AddCardItem {
        this.click = click
        return this
    }

    fun build(): Item = Item("goodsitem.AddCardItem", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(ctx).apply { tag = "icon"; scaleType = ImageView.ScaleType.CENTER },
                LinearLayout.LayoutParams(SizeUtils.dp2px(64f), SizeUtils.dp2px(64f)))
            addView(TextView(ctx).apply { tag = "label"; textSize = 15f; setTextColor(Color.DKGRAY); gravity = Gravity.CENTER })
        }
    }, { view -> binder?.invoke(Holder(view)) }, click)
}

/** A goods on sale: cover, title, price and sales, with share, profit-share records and delete buttons. */
class GoodsCardItem {
    class Holder(val root: View) {
        fun card(): View = root
        fun cover(): ImageView = root.findViewWithTag("cover")
        fun title(): TextView = root.findViewWithTag("title")
        fun price(): TextView = root.findViewWithTag("price")
        fun sold(): TextView = root.findViewWithTag("sold")
        fun share(): TextView = root.findViewWithTag("share")
        fun profit(): TextView = root.findViewWithTag("profit")
        fun delete(): TextView = root.findViewWithTag("delete")
    }

    private var binder: ((Holder) -> Unit)? = null

    fun bind(binder: (Holder) -> Unit): GoodsCardItem {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("goodsitem.GoodsCardItem", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(12f)
        fun text(tag: String, size: Float, color: Int, label: String = "") = TextView(ctx).apply {
            this.tag = tag; textSize = size; setTextColor(color); text = label
        }
        fun action(tag: String, label: String) = text(tag, 14f, Color.parseColor("#1AAD19"), label).apply {
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(pad, pad, pad, pad)
            addView(ImageView(ctx).apply { tag = "cover"; scaleType = ImageView.ScaleType.CENTER_CROP },
                LinearLayout.LayoutParams(SizeUtils.dp2px(90f), SizeUtils.dp2px(90f)).apply { rightMargin = pad })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(text("title", 16f, Color.DKGRAY))
                addView(text("price", 16f, Color.parseColor("#FF5722")))
                addView(text("sold", 13f, Color.GRAY))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.END
                    addView(action("share", "分享"))
                    addView(action("profit", "分账记录"))
                    addView(action("delete", "更多"))
                })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }, { view -> binder?.invoke(Holder(view)) })
}
