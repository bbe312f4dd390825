/*
 * Message box page that lists groups through MsgGroupAdapter. When NotificationHelper reports
 * notifications blocked, it shows a dialog: 去设置 dismisses it and opens notification settings,
 * while 取消 only dismisses. The adapter is built once with this activity, and rebuildGroups runs on
 * every resume, including the first one.
 */
package com.dortabex.cashier.app.main.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ListView
import app.ui.ids.ViewIds
import app.adapter.MsgGroupAdapter
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.extension.getColor2
import com.dortabex.cashier.utils.NotificationHelper

class MsgBoxActivity : BaseActivity() {

    private val msgAdapter = MsgGroupAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg_box)
        title = "消息"
        val listView = findViewById<ListView>(ViewIds.msg_box_list)
        listView.adapter = msgAdapter

        if (!NotificationHelper.instance.areNotificationsEnabled()) {
            // No permission
            val dlg = AlertDialog.Builder(this).setTitle("你的消息通知被屏蔽").setMessage("请到系统应用管理中关闭屏蔽设置")
                .setNegativeButton("取消", DismissListener.instance).setPositiveButton("去设置", SettingsDismissListener.instance).show()
            // The colors are set after show(), because getButton returns null until the dialog has
            // been created.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor2(R.color.okColor))
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
        }
    }

    override fun onResume() {
        super.onResume()
        msgAdapter.rebuildGroups()
    }
}
