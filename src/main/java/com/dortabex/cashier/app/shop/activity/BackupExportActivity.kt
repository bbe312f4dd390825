package com.dortabex.cashier.app.shop.activity

import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.app.manage.activity.ExportMemberActivity
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.colorStateListOf
import com.dortabex.cashier.extension.navigateTo
import rd.DialogHelper
import rd.Theme
import core.Exporter
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import session.AppSession
import widgets.ListItemBuilder

/**
 * Backup-and-export screen. Both backup rows are status only, and the export section appears only
 * for users whose role is 1.
 */
class BackupExportActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = ""
        // The screen heading travels in the "title" intent extra, while the activity title itself
        // is left blank.
        intent.putExtra("title", "结余与安全")

        adapter.attach(binding.recycler)
        // The list always has rows, so the empty-state text stays hidden.
        binding.emptyText.visibility = View.GONE
        buildMenu()
    }

    private fun buildMenu() {
        // Clearing first means a rebuild replaces the rows instead of appending duplicates.
        adapter.clear()

        adapter.add(
            EmptyItem(
                "结余与安全",
                "数据多重备份，绝对安全可靠"
            ).onBind {
                it.icon().visibility = View.VISIBLE
                it.icon().setImageResource(R.mipmap.upgrade)
                it.icon().imageTintList = colorStateListOf(R.color.mainGreen)
            }.build()
        )

        adapter.add(SpacerItem().build())
        adapter.add(ListItemBuilder().onBind {
            it.title().text = "云端备份"
            // Checked and disabled, so the switch shows an enabled state the user cannot turn off.
            it.switchView().isChecked = true
            it.switchView().isEnabled = false
            it.switchView().text = "已启用"
            it.switchView().setTextColor(colorOf(Theme.accentColor()))
        }.build())
        adapter.add(ListItemBuilder().onBind {
            it.title().text = "手机备份"
            it.switchView().isChecked = true
            it.switchView().isEnabled = false
            it.switchView().text = "已启用"
            it.switchView().setTextColor(colorOf(Theme.accentColor()))
        }.build())

        adapter.add(SpacerItem().build())
        adapter.add(
            BalanceItemRow("会员结余", "手动同步")
                .onClick { navigateTo(LocalBackupActivity::class.java) }
                .build()
        )

        // Export entries are shown only to role 1.
        if (AppSession.state().user().role() == 1) {
            adapter.add(SpacerItem("导出").build())
            adapter.add(
                BalanceItemRow("会员", "到手机通讯录")
                    .onClick { navigateTo(ExportMemberActivity::class.java) }
                    .build()
            )
            adapter.add(
                BalanceItemRow("会员结余", "到微信")
                    .onClick {
                        // A failure while sharing member balances is caught and shown as a toast
                        // instead of propagating out of the click.
                        runCatching {
                            Exporter.shareMemberBalance(this)
                        }.onFailure {
                            DialogHelper.toast("导出失败")
                        }
                    }
                    .build()
            )
            // Shown when the shop has staff (employees).
            if (CApp.db().userDao().listUsersByRole(AppSession.state().shop().sid()).isNotEmpty()) {
                adapter.add(
                    BalanceItemRow("员工业绩与提成", "到微信")
                        .onClick { Exporter.shareStaffPerformance(this) }
                        .build()
                )
            }
        }

        adapter.add(SpacerItem(" ").height(66f).build())
        // Refresh runs once, after every row has been added.
        adapter.refresh()
    }
}
