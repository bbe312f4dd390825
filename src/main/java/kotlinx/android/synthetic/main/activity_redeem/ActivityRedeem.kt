package kotlinx.android.synthetic.main.activity_redeem

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

// The views of layout activity_redeem, as the synthetic imports of its activities read them.
val Activity.redeem_member: View get() = findViewById(R.id.redeem_member)
val Activity.redeem_tip: TextView get() = findViewById(R.id.redeem_tip)
val Activity.redeem_next_btn: Button get() = findViewById(R.id.redeem_next_btn)
val Activity.redeem_refresh: SmartRefreshLayout get() = findViewById(R.id.redeem_refresh)
val Activity.redeem_list: ListView get() = findViewById(R.id.redeem_list)
