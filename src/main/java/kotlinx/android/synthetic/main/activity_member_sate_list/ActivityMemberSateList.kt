package kotlinx.android.synthetic.main.activity_member_sate_list

import android.app.Activity
import android.support.v7.widget.CardView
import android.widget.ListView
import com.dortabex.cashier.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

// The views of layout activity_member_sate_list, as the synthetic imports of its activities read them.
val Activity.member_state_list_card: CardView get() = findViewById(R.id.member_state_list_card)
val Activity.member_state_list_refresh: SmartRefreshLayout get() = findViewById(R.id.member_state_list_refresh)
val Activity.member_state_list_list: ListView get() = findViewById(R.id.member_state_list_list)
