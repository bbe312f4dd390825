/*
 * Lets the user type a text and send it as a mass message to subscribed members of the current
 * shop. onCreate shows the subscriber count from the local database, styles the input box and
 * wires the button to MassMessageSender. onResume focuses the input and asks for the soft keyboard
 * to stay visible.
 */
package com.dortabex.cashier.app.marketing.mng

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.plugin.wxmassmessager.data.WxMassMessages as MassMessageSender
import rd.DialogHelper
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.data.ShopStore
import com.dortabex.cashier.extension.colorRes

class WxMassMessageSendActivity : CashierBaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx_mass_message_send)
        title = "微信群发"
        intent.putExtra("title", title.toString())
        val stat = CApp.database.userDao()
        // When no shop is current, the sid falls back to 0 and the count is queried for that id.
        val count = stat.countSubscribed(ShopStore.ShopHolder.current()?.sid ?: 0)
        findViewById<TextView>(R.id.wx_mass_msg_send_tip).text = "你将发送消息给 $count 位会员："
        findViewById<EditText>(R.id.wx_mass_msg_send_content).apply {
            hint = "群发内容至少5个字以上"
            val bg = GradientDrawable().apply {
                // 4 dp is converted to pixels, so the corner radius scales with screen density.
                cornerRadius = SizeUtils.dp2px(4f).toFloat()
                setColor(colorRes(R.color.white))
            }
            background = bg
        }
        findViewById<Button>(R.id.wx_mass_msg_send_btn).setOnClickListener {
            // The progress object is started before sending, and its dismiss() runs in the callback
            // whatever the result.
            val prog = com.kaopiz.kprogresshud.KProgressHUD(this)
            prog.show()
            // Read at click time, so the send uses whatever text is in the box at that moment.
            val content = findViewById<EditText>(R.id.wx_mass_msg_send_content).text.toString()
            MassMessageSender.sendText(content) {
                prog.dismiss()
                // On false, only the progress indicator closes and the screen stays open; on true,
                // a confirm dialog appears whose callback leaves the screen.
                if (it) {
                    DialogHelper.showConfirm(this) {
                        this.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<EditText>(R.id.wx_mass_msg_send_content).requestFocus()
        // Re-applied on every resume, so returning to the screen brings the keyboard back for the
        // focused input.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}
