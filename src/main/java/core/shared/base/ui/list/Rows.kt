package core.shared.base.ui.list

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.BalanceItemRow
import od.Item

/** A section header: its title in small grey text on the list background. */
class HeaderRow(private val title: String = "") {
    private var heightDp = 0f

    fun setHeight(dp: Float): HeaderRow {
        heightDp = dp
        return this
    }

    fun build(): Item = Item("core.HeaderRow", { parent ->
        val pad = SizeUtils.dp2px(16f)
        TextView(parent.context).apply {
            setPadding(pad, pad / 2, pad, pad / 4)
            textSize = 13f
            setTextColor(Color.GRAY)
        }
    }, { view ->
        (view as TextView).text = title
        view.minHeight = SizeUtils.dp2px(heightDp)
    })
}

/**
 * A row of a title and a detail with an icon (a remote image, the resource as its placeholder):
 * a BalanceItemRow under the names these screens call.
 */
class ImageRow(title: String, detail: String) {
    private val row = BalanceItemRow(title, detail)

    fun setImage(res: Int, url: String? = null): ImageRow {
        row.icon(res, url)
        return this
    }

    fun setOnClick(listener: View.OnClickListener): ImageRow {
        row.setOnClick { listener.onClick(it) }
        return this
    }

    fun withAvatar(res: Int, url: String?) = setImage(res, url)
    fun withIcon(res: Int) = setImage(res)
    fun onClick(listener: View.OnClickListener) = setOnClick(listener)

    fun build(): Item = row.build()
}
