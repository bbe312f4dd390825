package kotlinx.android.synthetic.main.activity_debit_card

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.dortabex.cashier.R

// The views of layout activity_debit_card, as the synthetic imports of its activities read them.
val Activity.debit_card_list: RecyclerView get() = findViewById(R.id.debit_card_list)
val Activity.debit_card_btn: Button get() = findViewById(R.id.debit_card_btn)
