package eb

import android.app.Activity
import android.support.v7.widget.CardView
import app.bluetooth.printer.MemberCardRenderer
import com.dortabex.cashier.R
import kd.SessionManager
import od.Item

/** The member a card screen works for, shown as their member card (card_member). */
class SwitchItem(private val activity: Activity, private val account: SessionManager.Checkout) {
    fun build(): Item = Item("eb.SwitchItem", { parent ->
        activity.layoutInflater.inflate(R.layout.card_member, parent, false)
    }, { view ->
        account.member()?.let { MemberCardRenderer.bindMemberInfo(view as CardView, it) }
    })
}
