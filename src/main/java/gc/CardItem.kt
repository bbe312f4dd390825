package gc

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import jc.CardLayout

/** A campaign's card (its face, CardLayout) with its pages (fragments) under it. */
class CardItem() : Fragment() {
    private var header: CardLayout.Header? = null
    private var pages: Array<out Fragment> = arrayOf()

    constructor(header: CardLayout.Header, pages: Array<out Fragment>) : this() {
        this.header = header
        this.pages = pages
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        box.addView(CardLayout(ctx).apply { header?.let { show(it) } })
        val t = childFragmentManager.beginTransaction()
        pages.forEach { page ->
            val slot = FrameLayout(ctx).apply { id = View.generateViewId() }
            box.addView(slot)
            t.add(slot.id, page)
        }
        t.commit()
        return box
    }
}
