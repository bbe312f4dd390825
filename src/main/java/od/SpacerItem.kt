package od

import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

/**
 * A gap between rows (12dp), or with a title a section label over the rows that follow.
 */
class SpacerItem {
    private var heightDp = 12f
    private var title = ""

    constructor()

    constructor(title: String) : this() {
        this.title = title.trim()
    }

    fun height(dp: Float): SpacerItem {
        heightDp = dp
        return this
    }

    fun setHeight(dp: Float): SpacerItem = height(dp)
    fun withHeight(dp: Float): SpacerItem = height(dp)

    fun build(): Item = Item("od.SpacerItem", { parent ->
        TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(12f))
            textSize = 13f
            setTextColor(Color.GRAY)
            gravity = Gravity.BOTTOM
            setPadding(SizeUtils.dp2px(16f), 0, SizeUtils.dp2px(16f), SizeUtils.dp2px(4f))
        }
    }, {
        (it as TextView).text = title
        it.layoutParams.height = if (title.isEmpty()) SizeUtils.dp2px(heightDp) else ViewGroup.LayoutParams.WRAP_CONTENT
        it.minHeight = if (title.isEmpty()) 0 else SizeUtils.dp2px(32f)
    }, index = title.ifEmpty { null })
}
