package ld

import android.view.LayoutInflater
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.dortabex.cashier.R
import com.google.android.material.tabs.TabLayout

/**
 * View binding of layout activity_performance_main: tabs over a pager of pages.
 */
class ActivityPerformanceMainBinding private constructor(val root: View) {
    val tabs: TabLayout = root.findViewById(R.id.performance_main_tabs)
    val viewPager: ViewPager2 = root.findViewById(R.id.performance_main_pager)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityPerformanceMainBinding =
            bind(inflater.inflate(R.layout.activity_performance_main, null, false))

        fun bind(view: View): ActivityPerformanceMainBinding = ActivityPerformanceMainBinding(view)
    }
}
