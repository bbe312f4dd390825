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
    private var slotIds: IntArray = IntArray(0)

    constructor(header: CardLayout.Header, pages: Array<out Fragment>) : this() {
        this.header = header
        this.pages = pages
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        box.addView(CardLayout(ctx).apply { header?.let { show(it) } })
        savedInstanceState?.getIntArray("slotIds")?.let { if (slotIds.isEmpty()) slotIds = it }
        if (slotIds.isEmpty()) slotIds = IntArray(pages.size) { View.generateViewId() }
        val t = childFragmentManager.beginTransaction()
        slotIds.forEachIndexed { i, slotId ->
            val slot = FrameLayout(ctx).apply { id = slotId }
            box.addView(slot)
            pages.getOrNull(i)?.takeIf { !it.isAdded }?.let { t.add(slotId, it) }
        }
        t.commit()
        return box
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray("slotIds", slotIds)
    }
}
