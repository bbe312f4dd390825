package hd

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.fenbenor.extension.getColor2

/** The plain views the applyment steps and material forms are made of. */
object StepViews {
    fun block(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        val pad = SizeUtils.dp2px(16f)
        setPadding(pad, pad, pad, pad)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = SizeUtils.dp2px(12f) }
    }

    /** An icon over a title and a message, centred. */
    fun header(ctx: Context, icon: Int, tint: Int, title: String, message: String): LinearLayout = block(ctx).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        if (icon != 0) addView(ImageView(ctx).apply {
            setImageResource(icon)
            if (tint != 0) setColorFilter(tint.getColor2())
        }, LinearLayout.LayoutParams(SizeUtils.dp2px(64f), SizeUtils.dp2px(64f)))
        addView(text(ctx, title, 18f, Color.BLACK).apply { gravity = Gravity.CENTER })
        if (message.isNotEmpty()) addView(text(ctx, message, 14f, Color.GRAY).apply { gravity = Gravity.CENTER })
    }

    fun text(ctx: Context, s: String, size: Float, color: Int): TextView = TextView(ctx).apply {
        text = s
        textSize = size
        setTextColor(color)
        setPadding(0, SizeUtils.dp2px(4f), 0, SizeUtils.dp2px(4f))
    }

    /** A row of a label and its value on the right; tapping it runs click. */
    fun row(ctx: Context, label: String, value: String, done: Boolean?, click: (() -> Unit)?): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = SizeUtils.dp2px(48f)
            if (done != null) addView(ImageView(ctx).apply {
                setImageResource(if (done) R.mipmap.check else R.mipmap.check_alt)
                setColorFilter((if (done) R.color.okColor else R.color.gray).getColor2())
            }, LinearLayout.LayoutParams(SizeUtils.dp2px(24f), SizeUtils.dp2px(24f)).apply { rightMargin = SizeUtils.dp2px(8f) })
            addView(text(ctx, label, 16f, Color.DKGRAY), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(ctx, value, 15f, Color.GRAY).apply { gravity = Gravity.END })
            if (click != null) setOnClickListener { click() }
        }

    fun button(ctx: Context, title: String, click: () -> Unit): Button = Button(ctx).apply {
        text = title
        setTextColor(Color.WHITE)
        setBackgroundColor(R.color.mainGreen.getColor2())
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(48f))
            .apply { topMargin = SizeUtils.dp2px(12f) }
        setOnClickListener { click() }
    }

    fun gone(v: View) { v.visibility = View.GONE }
}
