package od

import kb.ViewHolder

/** Restyles a row's views after the row has filled them. */
fun interface CellBinder {
    fun bind(holder: ViewHolder, position: Int)
}
