package databinding

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dortabex.cashier.R

/**
 * View binding of layout fragment_guest_product: an indexed list, its letter bar and the bubble
 * that shows the letter picked.
 */
class FragmentGuestProductBinding private constructor(val root: View) {
    class Bubble(root: View) {
        val bubbleBox: TextView = root.findViewById(R.id.bubble_box)
    }

    val recyclerIndexRecycler: RecyclerView = root.findViewById(R.id.recycler_index_recycler)
    val recyclerIndexBar: LinearLayout = root.findViewById(R.id.recycler_index_bar)
    val recyclerIndexBubble = Bubble(root)

    companion object {
        fun inflate(inflater: LayoutInflater): FragmentGuestProductBinding =
            bind(inflater.inflate(R.layout.fragment_guest_product, null, false))

        fun bind(view: View): FragmentGuestProductBinding = FragmentGuestProductBinding(view)
    }
}
