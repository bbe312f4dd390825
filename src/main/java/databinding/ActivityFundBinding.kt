package databinding

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * View binding of layout activity_fund.
 */
class ActivityFundBinding private constructor(val root: View) {
    val refreshLayout: SmartRefreshLayout = root.findViewById(R.id.refresh_layout)
    val refreshRecycler: RecyclerView = root.findViewById(R.id.refresh_recycler)
    val emptyText: TextView = root.findViewById(R.id.empty_text)
    val bottomBar: View = root.findViewById(R.id.bottom_bar)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityFundBinding =
            bind(inflater.inflate(R.layout.activity_fund, null, false))

        fun bind(view: View): ActivityFundBinding = ActivityFundBinding(view)
    }
}
