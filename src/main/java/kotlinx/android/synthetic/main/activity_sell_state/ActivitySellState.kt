package kotlinx.android.synthetic.main.activity_sell_state

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.dortabex.cashier.R

// The views of layout activity_sell_state, as the synthetic imports of its activities read them.
val Activity.sell_state_pager: ViewPager get() = findViewById(R.id.sell_state_pager)
val Activity.sell_state_tab: TabLayout get() = findViewById(R.id.sell_state_tab)
