/*
 * Image view that clips its drawing to a rectangle whose top two corners are rounded with a 6dp
 * radius and whose bottom corners stay square.
 */
package com.dortabex.cashier.app.shop.fragment.mall

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.support.v7.widget.AppCompatImageView
import com.blankj.utilcode.util.SizeUtils

open class MarketingActivityImageView : AppCompatImageView {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    override fun onDraw(canvas: Canvas) {
        val clipPath = Path()
        val w: Int = this.width
        val h: Int = this.height
        // 指定A,B,C,D四个点的大小，然后绘制的是A,B,C,D之间的矩形
        clipPath.addRoundRect(
            RectF(0f, 0f, w.toFloat(), h.toFloat()),
            floatArrayOf(
                // topLeft
                SizeUtils.dp2px(6f).toFloat(),
                SizeUtils.dp2px(6f).toFloat(),
                // topRight
                SizeUtils.dp2px(6f).toFloat(),
                SizeUtils.dp2px(6f).toFloat(),
                // bottomRight
                0f,
                0f,
                // bottomLeft
                0f,
                0f
            ),
            Path.Direction.CW
        )
        // The clip must be set before super.onDraw so the image is drawn inside the path. The
        // radii array holds one x,y pair per corner, going clockwise from the top-left.
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
    }
}
