package databinding

import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_gdb_friend_card: tabs over a pager of pages.
 */
class ActivityGdbFriendCardBinding private constructor(val root: View) {
    val tabs: TabLayout = root.findViewById(R.id.gdb_friend_card_tabs)
    val pager: ViewPager2 = root.findViewById(R.id.gdb_friend_card_pager)
    val viewPager: ViewPager2 get() = pager

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityGdbFriendCardBinding =
            bind(inflater.inflate(R.layout.activity_gdb_friend_card, null, false))

        fun bind(view: View): ActivityGdbFriendCardBinding = ActivityGdbFriendCardBinding(view)
    }
}
