/*
 * Shows a screen for composing a WeChat mass text message, with a label counting the current
 * shop's subscribed users from the local database. The send button shows a progress HUD and passes
 * the typed text to WxMassMessageApi.sendText. A done dialog and a return to the previous screen
 * follow only a true result. Each time the screen resumes, the editor takes focus and the soft
 * keyboard is forced open.
 */
package com.dortabex.cashier.app.marketing.simple.mng

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import app.plugin.wxmassmessager.data.WxMassMessages as WxMassMessageApi
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.toColor
import databinding.ActivityWxMassMessageSendBinding
import session.AppSession
import rd.DialogHelper

class WxMassMessageSendActivity : BaseActivity() {
    private lateinit var binding: ActivityWxMassMessageSendBinding
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWxMassMessageSendBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("微信群发")
        intent.putExtra("title", title.toString())
        // The count is read once in onCreate, so the label does not change while the screen stays
        // open.
        val total_vip = CApp.database.userDao().countSubscribed(AppSession.current().shop().sid())
        binding.tipLabel.text = "你将发送消息给 ${total_vip} 位会员："
        binding.contentEdit.hint = "群发内容至少5个字以上"
        // A white background with 4dp corners, converted to pixels for the current screen density.
        val shape = GradientDrawable()
        shape.cornerRadius = SizeUtils.dp2px(4.0f).toFloat()
        shape.setColor(R.color.white.toColor())
        binding.contentEdit.background = shape

        binding.sendButton.setOnClickListener { sendMessage(this, it) }
    }

    private fun sendMessage(activity: WxMassMessageSendActivity, view: View?) {
        val p = KProgressHUD(activity).show()
        // A false result only dismisses the HUD, so the user stays on this screen with the text
        // still in the editor.
        WxMassMessageApi.sendText(binding.contentEdit.text.toString()) {
            p.dismiss()
            if (it)
                DialogHelper.showDone(activity) {
                    activity.onBackPressed()
                }
        }
    }

    override fun onResume() {
        super.onResume()
        binding.contentEdit.requestFocus()
        // ALWAYS_VISIBLE is set on every resume, so the keyboard reopens after returning from
        // another app or screen.
        this.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
    }
}
