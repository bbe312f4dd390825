package kotlinx.android.synthetic.main.activity_profession

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.dortabex.cashier.R

// The views of layout activity_profession, as the synthetic imports of its activities read them.
val Activity.profession_list: RecyclerView get() = findViewById(R.id.profession_list)
val Activity.profession_pay_btn: Button get() = findViewById(R.id.profession_pay_btn)
