package kb

import android.support.v7.widget.RecyclerView
import android.view.View

/** The holder of one built row, as the rows' binders receive it. */
open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
