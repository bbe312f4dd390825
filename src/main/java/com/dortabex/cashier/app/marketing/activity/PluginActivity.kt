package com.dortabex.cashier.app.marketing.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.utils.DialogUtils
import com.fenbenor.extension.getColor2
import com.kaopiz.kprogresshud.KProgressHUD
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem

/**
 * The screen of one marketing plugin: the subclass sets plugin and pluginType before
 * super.onCreate; the plugin's rows (its figures and links) are listed, and the 停用 button
 * switches the plugin off for the shop (PluginManager).
 */
open class PluginActivity : BaseActivity() {
    var plugin: PluginItem? = null
    var pluginType: ShopConfig.ShopPluginType? = null

    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = plugin?.title ?: ""
        adapter.attachTo(binding.recycler)
        showLinks(plugin?.loadLinks { runOnUiThread { showLinks(it) } } ?: emptyList())
    }

    private fun showLinks(links: List<Link<*>>) {
        adapter.clear()
        adapter.add(SpacerItem().build())
        links.forEach { link ->
            adapter.add(BalanceItemRow(link.title, link.detail ?: "")
                .icon(link.icon ?: 0, link.img)
                .onClick { open(link) }
                .build())
        }
        adapter.refresh()
    }

    private fun open(link: Link<*>) {
        val action = link.action
        val cls = link.activity
        when {
            action != null -> action()
            cls != null -> startActivity(Intent(this, cls))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        addWarnTextMenuButton(menu, "停用")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_text_btn) {
            val dialog = AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定停用${title}功能么？")
                .setNegativeButton("取消", null)
                .setPositiveButton("停用") { _, _ -> disable() }
                .show()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** The plugin is known to PluginManager by the class name of its main-version screen. */
    private fun disable() {
        val cls = plugin?.getActivityClass()?.name ?: return
        val hud = KProgressHUD.create(this).show()
        PluginManager.disablePlugin(cls) { code, msg ->
            hud.dismiss()
            if (code == 0) DialogUtils.showSuccessThen(this) { onBackPressed() }
            else DialogUtils.showAlert(this, msg)
        }
    }
}
