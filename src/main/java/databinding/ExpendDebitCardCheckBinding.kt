package databinding

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import com.dortabex.cashier.R

/**
 * View binding of layout expend_debit_card_check: the day button above the list.
 */
class ExpendDebitCardCheckBinding private constructor(val root: View) {
    val buttonRecyclerBtn: Button = root.findViewById(R.id.button_recycler_btn)
    val buttonRecyclerRecycler: RecyclerView = root.findViewById(R.id.button_recycler_recycler)

    companion object {
        fun inflate(inflater: LayoutInflater): ExpendDebitCardCheckBinding =
            bind(inflater.inflate(R.layout.expend_debit_card_check, null, false))

        fun bind(view: View): ExpendDebitCardCheckBinding = ExpendDebitCardCheckBinding(view)
    }
}
