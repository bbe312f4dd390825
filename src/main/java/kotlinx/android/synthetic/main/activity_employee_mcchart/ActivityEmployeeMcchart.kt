package kotlinx.android.synthetic.main.activity_employee_mcchart

import android.app.Activity
import android.widget.Button
import com.dortabex.cashier.R
import com.github.mikephil.charting.charts.HorizontalBarChart

// The views of layout activity_employee_mcchart, as the synthetic imports of its activities read them.
val Activity.employee_mc_chart_btn: Button get() = findViewById(R.id.employee_mc_chart_btn)
val Activity.employee_mc_chart: HorizontalBarChart get() = findViewById(R.id.employee_mc_chart)
