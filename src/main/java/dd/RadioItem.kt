package dd

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * A choice row: a title, a preview image (a raw image resource) and a radio mark that is set
 * when checked.
 */
class RadioItem(private val title: String, private val imageRes: Int, private val checked: Boolean) {
    private var click: ((View) -> Unit)? = null

    fun onClick(click: (View) -> Unit): RadioItem {
        this.click = click
        return this
    }

    fun build(): Item = Item("dd.RadioItem", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            setBackgroundColor(Color.WHITE)
            addView(TextView(ctx).apply { tag = "title"; textSize = 16f; setTextColor(Color.DKGRAY) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(ctx).apply { tag = "image"; scaleType = ImageView.ScaleType.FIT_CENTER },
                LinearLayout.LayoutParams(SizeUtils.dp2px(64f), SizeUtils.dp2px(32f)))
            addView(RadioButton(ctx).apply { tag = "radio"; isClickable = false })
        }
    }, { view ->
        view.findViewWithTag<TextView>("title").text = title
        val image = view.findViewWithTag<ImageView>("image")
        view.resources.openRawResource(imageRes).use { image.setImageBitmap(BitmapFactory.decodeStream(it)) }
        view.findViewWithTag<RadioButton>("radio").isChecked = checked
    }, click)
}
