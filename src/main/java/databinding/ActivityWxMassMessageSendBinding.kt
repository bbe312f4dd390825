package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dortabex.cashier.R

/**
 * View binding of layout activity_wx_mass_message_send.
 */
class ActivityWxMassMessageSendBinding private constructor(val root: View) {
    val tipLabel: TextView = root.findViewById(R.id.wx_mass_msg_send_tip)
    val contentEdit: EditText = root.findViewById(R.id.wx_mass_msg_send_content)
    val sendButton: Button = root.findViewById(R.id.wx_mass_msg_send_btn)

    companion object {
        fun inflate(inflater: LayoutInflater): ActivityWxMassMessageSendBinding =
            bind(inflater.inflate(R.layout.activity_wx_mass_message_send, null, false))

        fun bind(view: View): ActivityWxMassMessageSendBinding = ActivityWxMassMessageSendBinding(view)
    }
}
