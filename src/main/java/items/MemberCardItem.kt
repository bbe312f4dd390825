package items

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dortabex.cashier.R
import od.Item

/**
 * The WeChat subscription card of a member or employee (layout card_staff): avatar, title, hint and
 * one action button, filled by the bind callback each time the row is shown.
 */
class MemberCardItem {
    class Holder(view: View) {
        val image: ImageView = view.findViewById(R.id.card_staff_icon)
        val title: TextView = view.findViewById(R.id.card_staff_bind_state_tip)
        val hint: TextView = view.findViewById(R.id.card_staff_detail)
        val actionButton: Button = view.findViewById(R.id.card_staff_bind_btn)
    }

    private var binder: (Holder) -> Unit = {}

    fun bind(binder: (Holder) -> Unit): MemberCardItem {
        this.binder = binder
        return this
    }

    fun build(): Item = Item("items.MemberCardItem", { parent ->
        LayoutInflater.from(parent.context).inflate(R.layout.card_staff, parent, false)
    }, { binder(Holder(it)) })
}
