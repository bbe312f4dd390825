package app.cashier.core.feature.common.holder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dortabex.cashier.R

/**
 * Holder of an index section header row (layout cell_section).
 */
class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleText: TextView? = itemView.findViewById(R.id.cell_section_title)
}
