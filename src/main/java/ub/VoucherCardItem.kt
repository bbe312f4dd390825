package ub

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * A voucher card row: a picture on the left, a title and subtitle, and a hint ("添加现金券") that
 * the add card shows.
 */
class VoucherCardItem {
    class Views(val root: View) {
        fun container(): View = root
        fun image(): ImageView = root.findViewWithTag("image")
        fun title(): TextView = root.findViewWithTag("title")
        fun subtitle(): TextView = root.findViewWithTag("subtitle")
        fun hint(): TextView = root.findViewWithTag("hint")
    }

    private var binder: ((Views) -> Unit)? = null
    private var click: ((View) -> Unit)? = null

    fun bind(binder: (Views) -> Unit): VoucherCardItem {
        this.binder = binder
        return this
    }

    fun onClick(click: (View) -> Unit): VoucherCardItem {
        this.click = click
        return this
    }

    fun build(): Item = Item("ub.VoucherCardItem", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(12f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(ctx).apply { tag = "image"; scaleType = ImageView.ScaleType.CENTER_CROP },
                LinearLayout.LayoutParams(SizeUtils.dp2px(96f), SizeUtils.dp2px(64f)).apply { rightMargin = pad })
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(ctx).apply { tag = "title"; textSize = 18f; setTextColor(Color.DKGRAY) })
                addView(TextView(ctx).apply { tag = "subtitle"; textSize = 14f; setTextColor(Color.GRAY) })
                addView(TextView(ctx).apply { tag = "hint"; textSize = 14f; text = "添加现金券"; visibility = View.GONE })
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
    }, { view -> binder?.invoke(Views(view)) }, { click?.invoke(it) })
}
