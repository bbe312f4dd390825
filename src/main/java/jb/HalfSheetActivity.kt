package jb

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.application.BaseActivity

/**
 * A screen shown as a sheet over the lower part of the window: a title line over a list. Its
 * views are in binding (halfRecycler, titleView / titleText).
 */
open class HalfSheetActivity : BaseActivity() {
    class Binding(val root: View, val titleView: TextView, val halfRecycler: RecyclerView) {
        val titleText: TextView get() = titleView
    }

    /** Goes back as the back key does (the name the androidx screens call). */
    inner class BackDispatcher {
        fun onBackPressed() = this@HalfSheetActivity.onBackPressed()
    }

    lateinit var binding: Binding
    val onBackPressedDispatcher = BackDispatcher()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = SizeUtils.dp2px(16f)
        val title = TextView(this).apply {
            textSize = 17f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
        }
        val recycler = RecyclerView(this)
        val sheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(title)
            addView(recycler, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            setBackgroundColor(Color.parseColor("#66000000"))
            // a tap above the sheet closes it
            setOnClickListener { onBackPressed() }
            addView(sheet, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        sheet.isClickable = true
        binding = Binding(root, title, recycler)
        setContentView(root)
    }
}
