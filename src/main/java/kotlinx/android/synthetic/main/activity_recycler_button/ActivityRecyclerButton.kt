package kotlinx.android.synthetic.main.activity_recycler_button

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.Button
import com.dortabex.cashier.R

// The views of layout activity_recycler_button, as the synthetic imports of its activities read them.
val Activity.recycler: RecyclerView get() = findViewById(R.id.recycler)
val Activity.button: Button get() = findViewById(R.id.button)
