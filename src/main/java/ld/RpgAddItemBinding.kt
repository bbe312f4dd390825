package ld

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.dortabex.cashier.R

/**
 * View binding of layout rpg_add_item.
 */
class RpgAddItemBinding private constructor(val root: View) {
    val recyclerButtonRecycler: RecyclerView = root.findViewById(R.id.recycler_button_recycler)
    val recyclerButtonButton: Button = root.findViewById(R.id.recycler_button_button)

    companion object {
        fun inflate(inflater: LayoutInflater): RpgAddItemBinding =
            bind(inflater.inflate(R.layout.rpg_add_item, null, false))

        fun bind(view: View): RpgAddItemBinding = RpgAddItemBinding(view)
    }
}
