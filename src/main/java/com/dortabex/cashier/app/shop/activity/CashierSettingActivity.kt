/*
 * Shows the cashier settings menu as rows in an ItemAdapter, built once in onCreate. Users whose
 * role is 1 get a switch for the shop's importMemberBalance flag. The flag is saved
 * asynchronously, and the switch stays disabled until the save reports back. Every user gets the
 * printer rows, which open a purchase guide in BrowserActivity or open PrinterSettingActivity.
 * onResume closes the screen when the session's shop id is 0.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.os.Bundle
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.app.setting.activity.PrinterSettingActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.extension.navigateTo
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import session.AppSession
import widgets.ListItemBuilder

class CashierSettingActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "收银设置"

        adapter.attach(binding.recycler)
        buildMenu()
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume, not just at creation, so the screen closes whenever no shop is
        // set.
        if (AppSession.state().shop().id() == 0) {
            onBackPressed()
        }
    }

    private fun buildMenu() {
        adapter.clear()

        if (AppSession.state().user().role() == 1) {
            adapter.add(SpacerItem().build())
            adapter.add(ListItemBuilder().onBind { holder ->
                holder.title().text = "导入会员结余"
                holder.switchView().text = "关闭"
                // The old listener is removed before the checked state is set, so a checked state
                // set during binding cannot trigger a save.
                holder.switchView().setOnCheckedChangeListener(null)

                if (AppSession.state().shop().importMemberBalance()) {
                    holder.switchView().isChecked = true
                    holder.switchView().text = "开启"
                }

                holder.switchView().setOnCheckedChangeListener { button, checked ->
                    if (!button.isEnabled) {
                        return@setOnCheckedChangeListener
                    }
                    button.isEnabled = false
                    // The new value is set in memory first; save passes a boolean result to its
                    // callback.
                    AppSession.state().shop().setImportMemberBalance(checked)
                    AppSession.state().shop().save { result ->
                        if (result) {
                            button.isChecked = checked
                            button.setText(if (checked) "开启" else "关闭")
                        } else {
                            // Saving failed: restore the previous value
                            AppSession.state().shop().setImportMemberBalance(!checked)
                            button.isChecked = !checked
                        }
                        // The switch is re-enabled only after the callback has applied the result,
                        // so user toggles are accepted again only from then on.
                        button.isEnabled = true
                    }
                }
            }.build())
        }

        adapter.add(SpacerItem("小票打印机").build())
        adapter.add(
            BalanceItemRow("小票机选购", "指导")
                .onClick {
                    // Opens the purchase guide in BrowserActivity with sharing turned off.
                    launch(
                        Intent(
                            this,
                            BrowserActivity::class.java
                        ).putExtra("url", "https://shop.example/url/printer_purchase")
                            .putExtra("share", false)
                    )
                }
                .build()
        )

        adapter.add(
            BalanceItemRow("小票打印机设置", "")
                .onClick { navigateTo(PrinterSettingActivity::class.java) }
                .build()
        )

        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.refresh()
    }
}
