package ld

import android.view.LayoutInflater
import android.view.View
import com.dortabex.cashier.R

/**
 * View binding of layout activity_buy_other_card.
 */
class ActivityBuyOtherCardBinding private constructor(val root: View) {
    val crMember = databinding.CardMemberBinding.bind(root)
    val crRecycler: android.support.v7.widget.RecyclerView = root.findViewById(R.id.cr_recycler)
    val crButton: android.widget.Button = root.findViewById(R.id.cr_button)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityBuyOtherCardBinding =
            bind(inflater.inflate(R.layout.activity_buy_other_card, null, false))

        fun bind(view: View): ActivityBuyOtherCardBinding = ActivityBuyOtherCardBinding(view)
    }
}
