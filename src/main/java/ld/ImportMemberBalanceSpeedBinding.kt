package ld

import android.view.LayoutInflater
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.dortabex.cashier.R
import com.google.android.material.tabs.TabLayout

/**
 * View binding of layout import_member_balance_speed: the member's card (an include of
 * card_member) over tabs and their pages.
 */
class ImportMemberBalanceSpeedBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater): ImportMemberBalanceSpeedBinding =
            bind(inflater.inflate(R.layout.import_member_balance_speed, null, false))

        fun bind(view: View): ImportMemberBalanceSpeedBinding = ImportMemberBalanceSpeedBinding(view)
    }

    /** The included card_member. */
    class MemberTpCard(val cardMember: View)

    val memberTpCard = MemberTpCard(root.findViewById(R.id.member_tp_card))
    val tabLayout: TabLayout = root.findViewById(R.id.import_speed_tabs)
    val viewPager: ViewPager2 = root.findViewById(R.id.import_speed_pager)
}
