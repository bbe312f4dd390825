package kotlinx.android.synthetic.main.activity_card_record

import android.app.Activity
import android.view.View
import android.widget.ListView
import com.dortabex.cashier.R

// The views of layout activity_card_record, as the synthetic imports of its activities read them.
val Activity.card_card: View get() = findViewById(R.id.card_card)
val Activity.card_record_list: ListView get() = findViewById(R.id.card_record_list)
