package od

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.blankj.utilcode.util.SizeUtils

/**
 * A row showing one image, centred; setup receives the ImageView to load and size, height sets the
 * row's height in dp.
 */
class ImageCell {
    private var setup: ((ImageView) -> Unit)? = null
    private var heightDp = 0

    fun setup(setup: (ImageView) -> Unit): ImageCell {
        this.setup = setup
        return this
    }

    fun height(dp: Int): ImageCell {
        heightDp = dp
        return this
    }

    fun build(): Item = Item("od.ImageCell", { parent ->
        val ctx = parent.context
        FrameLayout(ctx).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(Color.WHITE)
            addView(ImageView(ctx).apply { tag = "image" },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }, { view ->
        if (heightDp > 0) view.layoutParams.height = SizeUtils.dp2px(heightDp.toFloat())
        setup?.invoke(view.findViewWithTag("image"))
    })
}
