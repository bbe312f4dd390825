package databinding

import android.support.v7.widget.CardView
import android.view.View
import android.widget.Button
import com.dortabex.cashier.R

/**
 * View binding of the included layout card_member (the member card the checkout screens show).
 */
class CardMemberBinding private constructor(val root: View) {
    val cardMember: CardView = root.findViewById(R.id.card_member)
    val cardMemberRecharge: Button = root.findViewById(R.id.card_member_recharge)

    companion object {
        fun bind(view: View): CardMemberBinding = CardMemberBinding(view)
    }
}
