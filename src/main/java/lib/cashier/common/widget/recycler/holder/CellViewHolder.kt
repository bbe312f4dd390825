package lib.cashier.common.widget.recycler.holder

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * The holder of one cell row of a CellAdapter; binders look the row's views up on itemView.
 */
class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
