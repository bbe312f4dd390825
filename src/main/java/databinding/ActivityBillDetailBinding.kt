package databinding

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.dortabex.cashier.R

/**
 * View binding of layout activity_bill_detail.
 */
class ActivityBillDetailBinding private constructor(val root: View) {
    val recyclerButtonRecycler: RecyclerView = root.findViewById(R.id.recycler_button_recycler)
    val recyclerButtonButton: Button = root.findViewById(R.id.recycler_button_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityBillDetailBinding =
            bind(inflater.inflate(R.layout.activity_bill_detail, null, false))

        fun bind(view: View): ActivityBillDetailBinding = ActivityBillDetailBinding(view)
    }
}
