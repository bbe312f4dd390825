package kotlinx.android.synthetic.main.activity_member

import android.app.Activity
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.dortabex.cashier.R

// The views of layout activity_member, as the synthetic imports of its activities read them.
val Activity.member_list: ListView get() = findViewById(R.id.member_list)
val Activity.member_tip: TextView get() = findViewById(R.id.member_tip)
val Activity.card_search: SearchView get() = findViewById(R.id.card_search)
val Activity.member_load_btn: Button get() = findViewById(R.id.member_load_btn)
