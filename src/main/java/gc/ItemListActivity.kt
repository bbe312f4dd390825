package gc

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.application.BaseActivity
import id.Pages

/**
 * A marketing screen made of pages (fragments) shown one under another in a scrolling page, under
 * a subtitle line; a bottom bar below the page stays empty unless a screen fills it.
 */
open class ItemListActivity : BaseActivity() {
    private lateinit var page: LinearLayout
    private lateinit var bottomBar: FrameLayout
    private lateinit var subtitle: TextView
    private var pageType: Pages.PageType? = null

    /** The options menu, once the screen has made it. */
    var menu: Menu? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = SizeUtils.dp2px(16f)
        subtitle = TextView(this).apply { setPadding(pad, pad / 2, pad, pad / 2); setTextColor(Color.GRAY); visibility = View.GONE }
        page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        bottomBar = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#F5F5F5"))
            addView(subtitle)
            addView(ScrollView(this@ItemListActivity).apply { addView(page) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomBar)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    fun setPageType(type: Pages.PageType) {
        pageType = type
    }

    fun pageType() = pageType

    fun setSubtitle(text: String) {
        subtitle.text = text
        subtitle.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    fun pageView(): View = page

    fun bottomView(): View = bottomBar

    /** Shows these pages in place of the ones shown before. */
    fun showItems(items: List<Fragment>) {
        if (isFinishing || isDestroyed) return
        val fm = supportFragmentManager
        val t = fm.beginTransaction()
        fm.fragments.filter { it.id != 0 && page.findViewById<View>(it.id) != null }.forEach { t.remove(it) }
        page.removeAllViews()
        items.forEach { item ->
            val box = FrameLayout(this).apply { id = View.generateViewId() }
            page.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = SizeUtils.dp2px(12f)
            })
            t.add(box.id, item)
        }
        t.commitNowAllowingStateLoss()
    }
}
