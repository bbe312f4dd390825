package builder

import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/** The first row of an indexed commodity list: "＋ 添加", which opens the form for a new one. */
class IndexHeaderBuilder {
    private var click: (() -> Unit)? = null

    fun onClick(click: () -> Unit): IndexHeaderBuilder {
        this.click = click
        return this
    }

    fun build(): Item = Item("builder.IndexHeaderBuilder", { parent ->
        TextView(parent.context).apply {
            text = "＋ 添加"
            textSize = 16f
            gravity = Gravity.CENTER
            setTextColor(Color.DKGRAY)
            setBackgroundColor(Color.WHITE)
            minHeight = SizeUtils.dp2px(48f)
        }
    }, {}, click?.let { c -> { _ -> c() } })
}
