package od

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils

/**
 * One built row of an ItemAdapter: kind names the row's view shape (rows of one kind share
 * recycled views), create makes the view, bind fills it, click (if any) runs on a tap.
 */
class Item(
    val kind: String,
    val create: (ViewGroup) -> View,
    val bind: (View) -> Unit,
    val click: ((View) -> Unit)? = null,
    /** The letter an index bar lists for this row (a section header's title), if any. */
    val index: String? = null
) {
    /** A form row's check (ItemAdapter.validate): shows its message and tells whether the row is valid. */
    var check: (() -> Boolean)? = null
}

/**
 * A RecyclerView adapter over built rows (SummaryItem, BillItemView, SpacerItem, EmptyItem ...),
 * in the order they are added.
 */
class ItemAdapter : RecyclerView.Adapter<ItemAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val items = mutableListOf<Item>()
    private val kinds = mutableListOf<String>()

    private var recycler: RecyclerView? = null
    private var indexBar: LinearLayout? = null
    private var bubble: TextView? = null

    fun attachTo(recycler: RecyclerView) {
        this.recycler = recycler
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = this
    }

    fun clear() {
        items.clear()
    }

    fun add(item: Item) {
        items.add(item)
    }

    fun addItem(item: Item) = add(item)

    /** Runs every row's check (each shows its own message); true when all rows are valid. */
    fun validate(): Boolean = items.map { it.check?.invoke() ?: true }.all { it }

    fun refresh() {
        notifyDataSetChanged()
        fillIndex()
    }

    /**
     * Attaches the list with an index bar: the bar lists the section headers' letters, a tap on one
     * scrolls to its section and shows the letter in the bubble for a moment.
     */
    fun attach(recycler: RecyclerView, indexBar: LinearLayout, bubble: TextView) {
        attachTo(recycler)
        this.indexBar = indexBar
        this.bubble = bubble
    }

    private fun fillIndex() {
        val bar = indexBar ?: return
        bar.removeAllViews()
        items.forEachIndexed { position, item ->
            val key = item.index ?: return@forEachIndexed
            bar.addView(TextView(bar.context).apply {
                text = key
                textSize = 11f
                gravity = Gravity.CENTER
                setPadding(0, SizeUtils.dp2px(2f), 0, SizeUtils.dp2px(2f))
                setOnClickListener {
                    (recycler?.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
                    bubble?.let { b ->
                        b.text = key
                        b.visibility = View.VISIBLE
                        b.postDelayed({ b.visibility = View.GONE }, 800)
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val kind = items[position].kind
        if (!kinds.contains(kind)) kinds.add(kind)
        return kinds.indexOf(kind)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val item = items.first { it.kind == kinds[viewType] }
        val view = item.create(parent)
        if (view.layoutParams == null) {
            view.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val click = item.click
        if (click != null) {
            holder.itemView.setOnClickListener { click(it) }
        } else {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
        // After the click, so a listener that the row's bind sets stays.
        item.bind(holder.itemView)
    }

    // The same steps under the names other screens call.
    fun attach(recycler: RecyclerView) = attachTo(recycler)
    fun bind(recycler: RecyclerView) = attachTo(recycler)
    fun submit() = refresh()
    fun commit() = refresh()
    fun reload() = refresh()
    fun update() = refresh()
    fun notifyChanged() = refresh()
    fun notifyDataChanged() = refresh()
}
