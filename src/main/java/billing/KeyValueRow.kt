package billing

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import od.Item

/**
 * A plain row of a key on the left and its value on the right (bill detail lines).
 */
class KeyValueRow(private val key: String, private val value: String) {
    fun build(): Item = Item("billing.KeyValueRow", { parent ->
        val ctx = parent.context
        val pad = SizeUtils.dp2px(16f)
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, SizeUtils.dp2px(6f), pad, SizeUtils.dp2px(6f))
            setBackgroundColor(Color.WHITE)
            addView(TextView(ctx).apply { tag = "key"; textSize = 14f; setTextColor(Color.GRAY) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(ctx).apply { tag = "value"; textSize = 14f; setTextColor(Color.DKGRAY) })
        }
    }, { view ->
        view.findViewWithTag<TextView>("key").text = key
        view.findViewWithTag<TextView>("value").text = value
    })
}
