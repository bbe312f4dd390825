package ab

import android.support.v7.widget.CardView
import android.view.View
import app.bluetooth.printer.MemberCardRenderer
import com.fenbenor.data.UserSync.User
import kd.SessionManager

/**
 * Fills the member card (layout card_member) of the other-version checkout screens from the
 * session's checkout, through the app's own MemberCardRenderer: the member's name, phone and sex
 * (or the walk-in customer's), then the card the checkout spends.
 */
object MemberCardBinder {
    fun bindMember(view: View, user: User) = MemberCardRenderer.bindMemberInfo(view as CardView, user)

    fun bind(view: View, customer: SessionManager.Customer) = bindMember(view, customer.user)
    fun bindShopAccount(view: View, customer: SessionManager.Customer) = bind(view, customer)

    /** The card the checkout spends, under the member's details. */
    fun bindOrder(view: View, order: SessionManager.Checkout) = MemberCardRenderer.bindMemberCard(view as CardView, order.bill)

    fun bindAccount(view: View, order: SessionManager.Checkout) {
        order.member()?.let { bindMember(view, it) }
        bindOrder(view, order)
    }
}
