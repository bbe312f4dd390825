package kotlinx.android.synthetic.main.activity_ticket_stock

import android.app.Activity
import android.widget.ListView
import android.widget.TextView
import com.dortabex.cashier.R

// The views of layout activity_ticket_stock, as the synthetic imports of its activities read them.
val Activity.ticket_stock_tip: TextView get() = findViewById(R.id.ticket_stock_tip)
val Activity.ticket_stock_list: ListView get() = findViewById(R.id.ticket_stock_list)
