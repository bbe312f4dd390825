package kotlinx.android.synthetic.main.activity_debit_card_picker

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import com.dortabex.cashier.R

// The views of layout activity_debit_card_picker, as the synthetic imports of its activities read them.
val Activity.debit_card_picker_pager: ViewPager get() = findViewById(R.id.debit_card_picker_pager)
val Activity.debit_card_picker_taber: TabLayout get() = findViewById(R.id.debit_card_picker_taber)
