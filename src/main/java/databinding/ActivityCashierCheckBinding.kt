package databinding

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.dortabex.cashier.R

/**
 * View binding of layout activity_cashier_check: the day button above the list.
 */
class ActivityCashierCheckBinding private constructor(val root: View) {
    val buttonRecyclerBtn: Button = root.findViewById(R.id.button_recycler_btn)
    val buttonRecyclerRecycler: RecyclerView = root.findViewById(R.id.button_recycler_recycler)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityCashierCheckBinding =
            bind(inflater.inflate(R.layout.activity_cashier_check, null, false))

        fun bind(view: View): ActivityCashierCheckBinding = ActivityCashierCheckBinding(view)
    }
}
