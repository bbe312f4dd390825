package nd

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils

/**
 * A dialog of an icon (hidden until shown), a title and a message over a column of buttons; each
 * button closes the dialog and runs its action. The header's views are set up by the builder.
 */
class ActionDialog(private val context: Context, setup: (Holder) -> Unit) {
    class Holder(val root: View) {
        val icon: ImageView = root.findViewWithTag("icon")
        val image: ImageView get() = icon
        val title: TextView = root.findViewWithTag("title")
        val subtitle: TextView = root.findViewWithTag("subtitle")
        val message: TextView get() = subtitle
        fun icon(): ImageView = icon
        fun title(): TextView = title
        fun subtitle(): TextView = subtitle
    }

    private val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val pad = SizeUtils.dp2px(20f)
        setPadding(pad, pad, pad, pad / 2)
        addView(ImageView(context).apply { tag = "icon"; visibility = View.GONE },
            LinearLayout.LayoutParams(SizeUtils.dp2px(56f), SizeUtils.dp2px(56f)))
        addView(TextView(context).apply { tag = "title"; textSize = 18f; setTextColor(Color.BLACK); gravity = Gravity.CENTER })
        addView(TextView(context).apply { tag = "subtitle"; textSize = 14f; setTextColor(Color.GRAY); gravity = Gravity.CENTER })
    }
    private val buttons = mutableListOf<Triple<String, ColorStateList, () -> Unit>>()
    private var dialog: AlertDialog? = null

    init {
        setup(Holder(root))
    }

    fun addButton(title: String, color: Int, action: () -> Unit): ActionDialog =
        addButton(title, ColorStateList.valueOf(color), action)

    fun addButton(title: String, color: ColorStateList, action: () -> Unit): ActionDialog {
        buttons.add(Triple(title, color, action))
        return this
    }

    fun show(): AlertDialog {
        buttons.forEach { (title, color, action) ->
            root.addView(TextView(context).apply {
                text = title
                textSize = 16f
                setTextColor(color)
                gravity = Gravity.CENTER
                minHeight = SizeUtils.dp2px(48f)
                setOnClickListener {
                    dialog?.dismiss()
                    action()
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        return AlertDialog.Builder(context).setView(root).create().also {
            dialog = it
            it.show()
        }
    }
}
