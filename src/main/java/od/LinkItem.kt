package od

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.fenbenor.extension.getColor2

/** A row of just a centred link text, in the theme green; onClick runs on a tap. */
class LinkItem(private val title: String) {
    private var click: ((View) -> Unit)? = null

    fun onClick(click: (View?) -> Unit): LinkItem {
        this.click = { click(it) }
        return this
    }

    fun build(): Item = Item("od.LinkItem", { parent ->
        TextView(parent.context).apply {
            gravity = Gravity.CENTER
            textSize = 16f
            setBackgroundColor(Color.WHITE)
            minHeight = SizeUtils.dp2px(48f)
        }
    }, { view ->
        (view as TextView).text = title
        view.setTextColor(R.color.mainGreen.getColor2())
    }, click)
}
