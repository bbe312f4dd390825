package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.dortabex.cashier.R
import com.google.android.material.tabs.TabLayout

/**
 * View binding of layout activity_guest.
 */
class ActivityGuestBinding private constructor(val root: View) {
    /** The two walk-in choices (男 / 女) over the tabs. */
    class DoubleCell(root: View) {
        val box0: View = root.findViewById(R.id.box0)
        val box1: View = root.findViewById(R.id.box1)
        val image0: ImageView = root.findViewById(R.id.image0)
        val image1: ImageView = root.findViewById(R.id.image1)
        val text0: TextView = root.findViewById(R.id.text0)
        val text1: TextView = root.findViewById(R.id.text1)
        val label0: TextView = root.findViewById(R.id.label0)
        val label1: TextView = root.findViewById(R.id.label1)
    }

    val cgDoubleCell = DoubleCell(root.findViewById(R.id.cg_double_cell))
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)
    val cgButton: Button = root.findViewById(R.id.cg_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityGuestBinding =
            bind(inflater.inflate(R.layout.activity_guest, null, false))

        fun bind(view: View): ActivityGuestBinding = ActivityGuestBinding(view)
    }
}
