/*
 * Exports members into the device's contacts. onCreate builds a list with three parts: an info row
 * bound to the exporter, an export button, and an optional help section filled from HelpRepo.
 * Pressing export first goes through the exporter's permission check. It then hides the button and
 * runs load, prepare and export in that order on a background thread named "export". When the
 * thread finishes, the button is shown again on the UI thread.
 */
package com.dortabex.cashier.app.manage.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.support.v4.app.ActivityOptionsCompat
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.web.activity.BrowserActivity
import export.ExportInfoRow
import com.dortabex.cashier.application.BaseActivity
import help.HelpLink
import ld.ActivityAccountSettingBinding
import od.BalanceCell
import od.ButtonCell as ButtonRow
import od.ItemAdapter
import od.SpacerItem
import util.HelpRepo
import util.MemberExporter

class ExportMemberActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * One instance is shared by the info row and the export thread, so both see the same loaded
     * data.
     */
    private val exporter = MemberExporter()
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "导出至通讯录"

        adapter.attach(binding.recycler)
        buildList()
    }

    private fun onExportClick(button: View) {
        exporter.checkPermission(this) {
            // The button stays hidden until the worker thread finishes, so the export cannot be
            // started twice at once.
            button.visibility = View.GONE
            val ld = KProgressHUD(this).setCancellable(false).show()
            // Export runs off the main thread
            Thread({
                exporter.load(this)
                exporter.prepare()
                // The HUD covers only load and prepare; export runs after it is dismissed.
                ld.dismiss()
                exporter.export(contentResolver)
                // View changes must go back to the main thread.
                runOnUiThread { button.visibility = View.VISIBLE }
            }, "export").start()
        }
    }

    private fun openHelpLink(item: HelpLink, view: View) {
        val intent = Intent(this, BrowserActivity::class.java)
        intent.putExtra("url", item.url())
        val ao = ActivityOptionsCompat.makeSceneTransitionAnimation(this)
        this.startActivity(intent, ao.toBundle())
    }

    private fun buildList() {
        adapter.clear()

        adapter.add(ExportInfoRow().bind(exporter).build())
        adapter.add(ButtonRow("导出").onClick { onExportClick(it) }.build())
        // The help header and links are added only when a config exists and has at least one link;
        // a null config or an empty list skips the whole section.
        if (HelpRepo.config()?.helpLinks()?.isNotEmpty() == true) {
            adapter.add(SpacerItem("帮助").build())

            // Each link becomes a cell that opens its URL in BrowserActivity.
            HelpRepo.config()?.helpLinks()?.forEach { item ->
                adapter.add(
                    BalanceCell(item.title(), item.subtitle())
                        .image(R.mipmap.red_pack_icon, item.icon())
                        .onClick { openHelpLink(item, it) }
                        .build()
                )
            }
        }

        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.reload()
    }
}
