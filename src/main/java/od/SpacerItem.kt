package od

import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils

/**
 * An empty gap between rows (12dp).
 */
class SpacerItem {
    fun build(): Item = Item("od.SpacerItem", { parent ->
        View(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(12f))
        }
    }, { })
}
