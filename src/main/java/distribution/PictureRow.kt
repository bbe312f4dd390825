package distribution

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import od.Item

/** The bill's photo (id cell_distribution_picture), 200dp high, over a hint to take one; a tap runs the action. */
class PictureRow {
    private var click: ((View) -> Unit)? = null

    fun onClick(click: (View) -> Unit): PictureRow {
        this.click = click
        return this
    }

    fun build(): Item = Item("distribution.PictureRow", { parent ->
        FrameLayout(parent.context).apply {
            setBackgroundColor(Color.WHITE)
            addView(TextView(parent.context).apply {
                text = "票据照片凭证（点击拍摄）"
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(ImageView(parent.context).apply {
                id = R.id.cell_distribution_picture
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(200f))
        }
    }, {}, click)
}
