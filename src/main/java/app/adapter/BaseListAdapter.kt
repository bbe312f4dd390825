/*
 * Keeps a non-null list of entries for a BaseAdapter, reports its size as the row count, and
 * builds an empty View for every row.
 */
package app.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * 列表项
 * 对应的Adapter
 */
open class BaseListAdapter : BaseAdapter() {
    protected var items: MutableList<Any> = mutableListOf()

    /** Accessor-style names some subclasses call; null entries are dropped. */
    @JvmName("replaceItems")
    fun setItems(list: List<Any?>) { items = list.filterNotNull().toMutableList() }
    @JvmName("itemList")
    fun getItems(): MutableList<Any> = items

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(p0: Int): Any {
        return p0
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getView(p0: Int, p1: View?, p2: ViewGroup): View {
        return View(p2.context)
    }

}
