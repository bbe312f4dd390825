package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.dortabex.cashier.R
import com.google.android.material.tabs.TabLayout

/**
 * View binding of layout activity_speed_guest.
 */
class ActivitySpeedGuestBinding private constructor(val root: View) {
    /** The two walk-in choices (男 / 女) over the tabs. */
    class SpeedBuyCard(root: View) {
        val box0: View = root.findViewById(R.id.box0)
        val box1: View = root.findViewById(R.id.box1)
        val manImage: ImageView = root.findViewById(R.id.man_image)
        val womanImage: ImageView = root.findViewById(R.id.woman_image)
        val manLabel: TextView = root.findViewById(R.id.man_label)
        val manDesc: TextView = root.findViewById(R.id.man_desc)
        val womanLabel: TextView = root.findViewById(R.id.woman_label)
        val womanDesc: TextView = root.findViewById(R.id.woman_desc)
    }

    val speedBuyCard = SpeedBuyCard(root.findViewById(R.id.speed_buy_card))
    val tabLayout: TabLayout = root.findViewById(R.id.tab_layout)
    val viewPager: ViewPager2 = root.findViewById(R.id.view_pager)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySpeedGuestBinding =
            bind(inflater.inflate(R.layout.activity_speed_guest, null, false))

        fun bind(view: View): ActivitySpeedGuestBinding = ActivitySpeedGuestBinding(view)
    }
}
