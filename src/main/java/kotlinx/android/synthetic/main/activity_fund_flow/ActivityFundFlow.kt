package kotlinx.android.synthetic.main.activity_fund_flow

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.dortabex.cashier.R

// The views of layout activity_fund_flow, as the synthetic imports of its activities read them.
val Activity.fund_flow_pager: ViewPager get() = findViewById(R.id.fund_flow_pager)
val Activity.fund_flow_tab: TabLayout get() = findViewById(R.id.fund_flow_tab)
