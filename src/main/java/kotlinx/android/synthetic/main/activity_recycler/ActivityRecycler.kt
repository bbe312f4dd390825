package kotlinx.android.synthetic.main.activity_recycler

import android.app.Activity
import android.support.v7.widget.RecyclerView
import com.dortabex.cashier.R

// The views of layout activity_recycler, as the synthetic imports of its activities read them.
val Activity.recycler: RecyclerView get() = findViewById(R.id.recycler)
