package kotlinx.android.synthetic.main.activity_mcchart

import android.app.Activity
import com.dortabex.cashier.R
import com.github.mikephil.charting.charts.HorizontalBarChart

// The views of layout activity_mcchart, as the synthetic imports of its activities read them.
val Activity.mc_chart: HorizontalBarChart get() = findViewById(R.id.mc_chart)
