package app.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

/**
 * Subclasses supply item count and binding. Every holder wraps a bare View with no inflated
 * layout.
 */
abstract class MessageRecyclerAdapter : RecyclerView.Adapter<MessageViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(View(parent.context))
    }
}
