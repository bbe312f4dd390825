package kotlinx.android.synthetic.main.activity_member_sate

import android.app.Activity
import android.widget.ListView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

// The views of layout activity_member_sate, as the synthetic imports of its activities read them.
val Activity.member_state_list: ListView get() = findViewById(R.id.member_state_list)
val Activity.member_state_refresh: SmartRefreshLayout get() = findViewById(R.id.member_state_refresh)
