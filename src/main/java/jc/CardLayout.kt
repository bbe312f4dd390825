package jc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.loadImg

/** The face of a campaign card: its title in the card's colours over its background picture, and its preview link. */
class CardLayout(context: Context) : LinearLayout(context) {
    /** What the card shows: title, colours (#RRGGBB), preview page, background picture and border colour. */
    class Header(
        val title: String,
        val titleColor: String,
        val backgroundColor: String,
        val textColor: String,
        val previewUrl: String,
        val backgroundUrl: String,
        val borderColor: String
    )

    private val background = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val titleView = TextView(context).apply { textSize = 20f; gravity = Gravity.CENTER }
    val linkView = TextView(context).apply { textSize = 12f; gravity = Gravity.CENTER }

    init {
        orientation = VERTICAL
        val pad = SizeUtils.dp2px(16f)
        setPadding(pad, pad, pad, pad)
        addView(background, LayoutParams(LayoutParams.MATCH_PARENT, SizeUtils.dp2px(120f)))
        addView(titleView)
        addView(linkView)
    }

    private fun color(text: String, default: Int) = runCatching { Color.parseColor(text) }.getOrDefault(default)

    fun show(header: Header) {
        setBackgroundDrawable(GradientDrawable().apply {
            cornerRadius = SizeUtils.dp2px(8f).toFloat()
            setColor(color(header.backgroundColor, Color.WHITE))
            setStroke(SizeUtils.dp2px(1f), color(header.borderColor, Color.LTGRAY))
        })
        titleView.text = header.title
        titleView.setTextColor(color(header.titleColor, Color.DKGRAY))
        linkView.text = header.previewUrl
        linkView.setTextColor(color(header.textColor, Color.GRAY))
        if (header.backgroundUrl.isBlank()) background.visibility = GONE
        else {
            background.visibility = VISIBLE
            background.loadImg(context, header.backgroundUrl)
        }
    }
}
