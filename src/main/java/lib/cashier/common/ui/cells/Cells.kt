package lib.cashier.common.ui.cells

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.fenbenor.extension.loadImg
import java.util.WeakHashMap
import lib.cashier.common.widget.recycler.holder.CellViewHolder

/**
 * Runs after a cell has filled its own views, so a screen can restyle them.
 */
interface CellBinder {
    fun onBind(rvh: CellViewHolder, i: Int)
}

/**
 * One row of a CellAdapter, drawn from the app's cell layouts. The setters return the cell, and
 * build() hands it to CellAdapter.add.
 */
abstract class Cell(val layout: Int) {
    protected var icon = 0
    protected var binder: CellBinder? = null
    protected var click: (() -> Unit)? = null
    protected var heightDp = 0f

    private companion object {
        /** Each row view's height as inflated from its layout. */
        val defaultHeights = WeakHashMap<View, Int>()
    }

    fun setIcon(res: Int): Cell {
        icon = res
        return this
    }

    fun setBinder(binder: CellBinder): Cell {
        this.binder = binder
        return this
    }

    fun setOnClick(click: () -> Unit): Cell {
        this.click = click
        return this
    }

    fun onClick(listener: View.OnClickListener): Cell = setOnClick { listener.onClick(null) }

    fun setHeight(dp: Float): Cell {
        heightDp = dp
        return this
    }

    fun build(): Cell = this

    protected abstract fun fill(v: View)

    fun bind(holder: CellViewHolder, position: Int) {
        val lp = holder.itemView.layoutParams
        lp.height = defaultHeights.getOrPut(holder.itemView) { lp.height }
        fill(holder.itemView)
        if (heightDp > 0) lp.height = SizeUtils.dp2px(heightDp)
        val c = click
        if (c != null) holder.itemView.setOnClickListener { c() }
        else {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
        binder?.onBind(holder, position)
    }
}

/** Header row: icon, title and a subtitle below it (cell_sub_title2). */
class SubtitleCell(private val title: String, private val desc: String) : Cell(R.layout.cell_sub_title2) {
    override fun fill(v: View) {
        v.findViewById<ImageView>(R.id.cell_sub2_icon).setImageResource(icon)
        v.findViewById<TextView>(R.id.cell_sub2_title).text = title
        v.findViewById<TextView>(R.id.cell_sub2_detail).text = desc
        v.findViewById<View>(R.id.cell_sub2_swipe).visibility = View.GONE
    }
}

/** Section title, or a plain gap when the title is empty (cell_section). */
class SectionCell(private val title: String = "") : Cell(R.layout.cell_section) {
    override fun fill(v: View) {
        v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        v.findViewById<TextView>(R.id.cell_section_title).text = title
    }
}

/** Icon, title and detail on one line (cell_link). */
open class LinkCell(private val title: String, private val desc: String) : Cell(R.layout.cell_link) {
    /** The icon left of the title. */
    fun setLeftIcon(res: Int): Cell = setIcon(res)

    override fun fill(v: View) {
        v.findViewById<ImageView>(R.id.cell_link_icon).setImageResource(icon)
        v.findViewById<TextView>(R.id.cell_link_title).text = title
        v.findViewById<TextView>(R.id.cell_link_detail).text = desc
        v.findViewById<View>(R.id.cell_link_link_icon).visibility = if (click != null) View.VISIBLE else View.INVISIBLE
    }
}

/** Icon with title and detail in two lines (cell_link_higher); the icon may be a picture from a URL. */
open class LinkHigherCell(private val title: String, private val desc: String) : Cell(R.layout.cell_link_higher) {
    private var iconUrl = ""

    /** The picture at url, with res shown until it loads (and when there is none). */
    fun setRemoteIcon(res: Int, url: String): Cell {
        iconUrl = url
        return setIcon(res)
    }

    override fun fill(v: View) {
        v.findViewById<ImageView>(R.id.cell_link_higher_icon).loadImg(v.context, iconUrl, icon)
        v.findViewById<TextView>(R.id.cell_link_higher_title).text = title
        v.findViewById<TextView>(R.id.cell_link_higher_detail).text = desc
        v.findViewById<View>(R.id.cell_link_link_higher_icon).visibility = if (click != null) View.VISIBLE else View.INVISIBLE
    }
}

/** A row led by a picture (the link's image), title and detail. */
class ImageLinkCell(title: String, desc: String) : LinkHigherCell(title, desc) {
    fun setImage(res: Int, url: String): Cell = setRemoteIcon(res, url)
}

/** A row led by a badge picture, title and detail. */
class BadgeLinkCell(title: String, desc: String) : LinkHigherCell(title, desc) {
    fun setBadge(res: Int, url: String): Cell = setRemoteIcon(res, url)
}

/**
 * A list of cells in the order they are added; clear, add, then refresh to show them.
 */
class CellAdapter : RecyclerView.Adapter<CellViewHolder>() {
    private val cells = mutableListOf<Cell>()

    fun attach(recycler: RecyclerView) {
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = this
    }

    fun bind(recycler: RecyclerView) = attach(recycler)

    fun clear() {
        cells.clear()
    }

    fun add(cell: Cell) {
        cells.add(cell)
    }

    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = cells.size

    override fun getItemViewType(position: Int): Int = cells[position].layout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellViewHolder =
        CellViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: CellViewHolder, position: Int) {
        cells[position].bind(holder, position)
    }
}
