package app.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Open so subclasses can add their own view fields. It holds no state itself.
 */
open class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
