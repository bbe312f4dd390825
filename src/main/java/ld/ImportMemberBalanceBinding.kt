package ld

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.dortabex.cashier.R

/**
 * View binding of layout import_member_balance.
 */
class ImportMemberBalanceBinding private constructor(val root: View) {
    val recyclerButtonRecycler: RecyclerView = root.findViewById(R.id.recycler_button_recycler)
    val recyclerButtonButton: Button = root.findViewById(R.id.recycler_button_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ImportMemberBalanceBinding =
            bind(inflater.inflate(R.layout.import_member_balance, null, false))

        fun bind(view: View): ImportMemberBalanceBinding = ImportMemberBalanceBinding(view)
    }
}
