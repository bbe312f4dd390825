package kotlinx.android.synthetic.main.activity_gender_chart

import android.app.Activity
import com.dortabex.cashier.R
import com.github.mikephil.charting.charts.HorizontalBarChart

// The views of layout activity_gender_chart, as the synthetic imports of its activities read them.
val Activity.gender_chart: HorizontalBarChart get() = findViewById(R.id.gender_chart)
