package od

import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

/**
 * An empty gap between rows (12dp).
 */
class SpacerItem {
    private var heightDp = 12f

    constructor()

    /** The title is not shown: a spacer is a gap only. */
    constructor(title: String) : this()

    fun height(dp: Float): SpacerItem {
        heightDp = dp
        return this
    }

    fun setHeight(dp: Float): SpacerItem = height(dp)

    fun build(): Item = Item("od.SpacerItem", { parent ->
        View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(12f))
        }
    }, { it.layoutParams.height = SizeUtils.dp2px(heightDp) })
}
