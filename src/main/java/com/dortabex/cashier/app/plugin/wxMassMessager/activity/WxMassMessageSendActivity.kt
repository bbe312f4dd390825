/*
 * Shows the compose screen for a mass message, with the number of users counted for the active
 * shop and a rounded text box. The send button passes the typed text to WxMassMessages.sendText
 * under a progress HUD and goes back after a success dialog, which makes the list screen refresh
 * in its onResume.
 */
package com.dortabex.cashier.app.plugin.wxMassMessager.activity

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.ui.ids.ViewIds
import app.plugin.wxmassmessager.data.WxMassMessages
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.DialogUtils

class WxMassMessageSendActivity : BaseActivity() {
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx_mass_message_send)
        setTitle("微信群发")
        intent.putExtra("title", title.toString())
        // If there is no active shop, sid 0 is used for the count.
        val userCount = CApp.database.userDao().countUsersByRole(ShopData.activeShop?.sid ?: 0)
        findViewById<TextView>(ViewIds.wx_mass_msg_send_tip).text = "你将发送消息给 ${userCount} 位会员："

        findViewById<EditText>(ViewIds.wx_mass_msg_send_content).hint = "群发内容至少5个字以上"
        val editShape = GradientDrawable()
        editShape.cornerRadius = SizeUtils.dp2px(4f).toFloat()
        editShape.setColor(getColorStateList(R.color.white))
        findViewById<EditText>(ViewIds.wx_mass_msg_send_content).background = editShape

        findViewById<Button>(ViewIds.wx_mass_msg_send_btn).setOnClickListener {
            val hud = KProgressHUD(this@WxMassMessageSendActivity)

            hud.show()
            // The text is passed to sendText exactly as typed.
            WxMassMessages.sendText(findViewById<EditText>(
                    ViewIds.wx_mass_msg_send_content).text.toString()) {
                hud.dismiss()
                // On failure only the HUD is dismissed, so the screen and the typed text stay for
                // another try.
                if (it) {
                    DialogUtils.showSuccessThen(this@WxMassMessageSendActivity) { onBackPressed() }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Focusing the text box and forcing the soft input visible on every resume makes the
        // keyboard open each time the screen appears.
        findViewById<EditText>(ViewIds.wx_mass_msg_send_content).requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }
}
