package databinding

import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_speed_buy.
 */
class ActivitySpeedBuyBinding private constructor(val root: View) {
    val memberTpCard = CardMemberBinding.bind(root)
    val tabLayout: com.google.android.material.tabs.TabLayout = root.findViewById(R.id.tab_layout)
    val viewPager: androidx.viewpager2.widget.ViewPager2 = root.findViewById(R.id.view_pager)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySpeedBuyBinding =
            bind(inflater.inflate(R.layout.activity_speed_buy, null, false))

        fun bind(view: View): ActivitySpeedBuyBinding = ActivitySpeedBuyBinding(view)
    }
}
