/*
 * Shows the WeChat mass-message screen, which has a header with the remaining monthly sends, a
 * caption row, one card per message sent this month, a send button and a menu action that disables
 * the plugin. onResume calls adapter.refresh, which fetches messages through WxMassMessages and
 * rebuilds the list. getView reads WxMassMessages.getMessages() directly, so list rows from 2
 * onward map to message index position - 2. The limit is four sends a month: more than three
 * recorded messages blocks sending, and sending also needs at least two users counted by
 * countUsersByRole for the active shop.
 */
package com.dortabex.cashier.app.plugin.wxMassMessager.activity

import android.app.ActivityOptions
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.adapter.BaseListAdapter
import app.plugin.wxmassmessager.data.WxMassMessages
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.fmt as formatDate
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager

class PluginWxMassMessagerActivity : BaseActivity() {

    /**
     * The items list only sets how many rows there are; each row's content is read from
     * WxMassMessages in getView.
     */
    class MessageAdapter(private val activity: PluginWxMassMessagerActivity) : BaseListAdapter() {

        fun refresh() {
            // Resets to the two fixed rows (header and caption) so the list redraws at once,
            // before the fetch finishes.
            setItems(mutableListOf(Link<Any>(R.mipmap.wx_mass_messager,
                    activity.title.toString(), "", null), Link<Any>(0, "", null)))
            this.notifyDataSetChanged()
            //获取信息并显示
            val hud = KProgressHUD(activity)

            hud.show()
            // After the fetch, one item per message is appended. For example, 3 messages give 5
            // rows, with messages at positions 2 to 4.
            WxMassMessages.fetchMessages {
                hud.dismiss()
                for (i in WxMassMessages.getMessages()) {
                    items.add(Link<Any>("", i.msgId, "", null))
                }
                // The button is tinted with the primary colour only when fewer than 4 messages
                // were sent and more than one user is counted. This is visual only, because the
                // click handler in onCreate repeats both checks.
                activity.findViewById<Button>(ViewIds.ext_wx_mass_msg_btn).setBackgroundTintList(
                        if (WxMassMessages.getMessages().size < 4 && CApp.database.userDao()
                                        .countUsersByRole(ShopData.activeShop!!.sid) > 1)
                            getColorStateList(ThemeManager.primaryColor)
                        else
                            getColorStateList(ThemeManager.backgroundColor))
                this.notifyDataSetChanged()
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return when (position) {
                0 -> {
                    val c = parent.context
                    val v = LayoutInflater.from(c).inflate(R.layout.cell_header, parent, false)
                    val icon = v.findViewById<ImageView>(R.id.cell_header_icon)
                    icon.setImageResource(R.mipmap.wx_mass_messager)
                    icon.setImageTintList(getColorStateList(R.color.text))
                    val title = v.findViewById<TextView>(R.id.cell_header_title)
                    val desc = v.findViewById<TextView>(R.id.cell_header_desc)
                    title.text = activity.title
                    // The remaining count is 4 minus the messages sent: with 1 sent, the header
                    // shows 3 left; with 4 or more, it shows that the quota is used up.
                    desc.text = if (WxMassMessages.getMessages().size > 3) "你本月的群发次数已用完"
                    else "你本月还能群发${4 - WxMassMessages.getMessages().size}次消息"
                    desc.setTextColor(getColor2(ThemeManager.primaryColor))
                    //禁用点击
                    v.isClickable = false
                    v
                }
                1 -> {
                    if (position == 1) {
                        val padding = SizeUtils.dp2px(8f)
                        val v = TextView(activity)
                        v.text = "本月发送记录："
                        v.setTextColor(getColor2(R.color.muted))
                        v.setPadding(padding, padding, padding, padding)
                        v
                    } else {
                        val v = View(activity)
                        v.minimumHeight = SizeUtils.dp2px(8f)
                        v
                    }
                }
                else -> {
                    // Position 2 maps to index 0, which relies on refresh appending items in the
                    // same order as getMessages().
                    val index = position - 2
                    val data = WxMassMessages.getMessages()[index]
                    val c = parent.context
                    val v = LayoutInflater.from(c).inflate(R.layout.cell_msg, parent, false)
                    val box = v.findViewById<ConstraintLayout>(R.id.cell_msg_box)
                    val timestamp = v.findViewById<TextView>(R.id.cell_msg_timestamp)
                    timestamp.text = data.sendAt.formatDate("yyyy年MM月dd日 HH:mm:ss")
                    val content = v.findViewById<TextView>(R.id.cell_msg_content)
                    content.text = data.content
                    val title = v.findViewById<TextView>(R.id.cell_msg_title)
                    // A sendCount of -1 is shown as still sending; otherwise the delivered count
                    // is shown under the total.
                    title.text = if (data.sendCount == -1)
                        "群发人数：${data.totalCount}\n发送中..."
                    else "群发人数：${data.totalCount}\n送达人数：${data.sendCount}"

                    // A new white background with 10dp rounded corners is built for every card
                    // row.
                    val whiteShape = GradientDrawable()
                    whiteShape.cornerRadius = SizeUtils.dp2px(10f).toFloat()
                    whiteShape.setColor(getColorStateList(R.color.white))
                    box.background = whiteShape
                    v
                }
            }
        }

    }

    private fun showDisableDialog() {
        //警告框
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("确定停用群发微信消息功能么？")
        builder.setNegativeButton("取消", null)
        // Disabling happens only from the positive button; the negative button just closes the
        // dialog.
        builder.setPositiveButton("停用") { d, i ->
            requestDisable()
        }
        // The buttons are recoloured after show() because an AlertDialog creates its buttons only
        // when it is shown.
        builder.show().let {
            it.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
            it.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
        }
    }

    private fun requestDisable() {
        val kphud = KProgressHUD.create(this)
        kphud.show()
        // The plugin is identified by this activity's class name. On code 0 a success dialog is
        // shown and then the screen goes back; any other code shows the returned error text.
        PluginManager.disablePlugin(PluginWxMassMessagerActivity::class.java.name
        ) { code, error ->
            kphud.dismiss()
            if (code == 0) {
                DialogUtils.showSuccessThen(this) { onBackPressed() }
            } else {
                DialogUtils.showAlert(this, error)
            }
        }
    }

    /**
     * The adapter keeps this activity so refresh can read its title and find the send button, so
     * refresh must run only after onCreate has set the content view, as onResume does.
     */
    private val adapter = MessageAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ext_wx_mass_messager)
        setTitle("群发微信消息")
        intent.putExtra("title", title.toString())

        val listView = findViewById<ListView>(ViewIds.ext_wx_mass_msg_list)!!
        listView.adapter = adapter

        val btn = findViewById<Button>(ViewIds.ext_wx_mass_msg_btn)
        // The checks run in order: monthly limit first, then the two-user minimum, and only then
        // is the send screen opened with a scene transition.
        btn.setOnClickListener {
            if (WxMassMessages.getMessages().size > 3) {
                ToastUtils.showShort("你本月的群发次数已用完")
            } else if (CApp.database.userDao().countUsersByRole(ShopData.activeShop!!.sid) < 2) {
                ToastUtils.showShort("至少要2位会员订阅微信消息，才能群发！")
            } else {
                //转到发送信息页面
                startActivity(Intent(this, WxMassMessageSendActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 添加标题栏按钮
        addWarnTextMenuButton(menu, "停用")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // 响应按钮
        return when (item?.itemId) {
            // The text button opens the confirmation dialog rather than disabling the plugin
            // straight away.
            R.id.action_text_btn -> {
                showDisableDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume reloads the messages and the button tint after returning from
        // the send screen.
        this.adapter.refresh()
    }
}
