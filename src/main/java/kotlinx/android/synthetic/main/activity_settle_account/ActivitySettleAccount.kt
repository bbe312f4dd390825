package kotlinx.android.synthetic.main.activity_settle_account

import android.app.Activity
import android.support.v7.widget.RecyclerView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

// The views of layout activity_settle_account, as the synthetic imports of its activities read them.
val Activity.settle_account_refresh: SmartRefreshLayout get() = findViewById(R.id.settle_account_refresh)
val Activity.settle_account_list: RecyclerView get() = findViewById(R.id.settle_account_list)
