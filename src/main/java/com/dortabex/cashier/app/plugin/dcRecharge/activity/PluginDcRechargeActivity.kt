/*
 * Shows the member self-recharge plugin: a header, a link to the withdrawal rule page, and
 * recharge counts and amounts from DcRechargeState.statistics. The figures cover today, yesterday,
 * this month and last month, and appear in a ListView built by FormBuilder. A warn-styled menu
 * button leads to a confirmation dialog, then to PluginManager.disablePlugin keyed by this class
 * name. The screen closes on success or shows the returned message. The statistics are read once
 * when the screen is created and are not refreshed while it is open.
 */
package com.dortabex.cashier.app.plugin.dcRecharge.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.widget.ListView
import app.plugin.dcrecharge.DcRechargeState
import app.ui.ids.ViewIds
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder

class PluginDcRechargeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin_dc_recharge)
        title = "会员自主充值"
        intent.putExtra("title", title.toString())
        // Reads the statistics at creation only, so later changes to DcRechargeState do not show
        // until the screen is reopened.
        setupRechargeStats()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Uses the warn-styled variant; selection arrives as R.id.action_text_btn in
        // onOptionsItemSelected.
        addWarnTextMenuButton(menu, "停用")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_text_btn -> {
                showDisableDialog()
                // Returns straight from the method; a null item falls to super.
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showDisableDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
        builder.setMessage("确定停用会员自主充值功能么？")
        builder.setNegativeButton("取消", null)
        builder.setPositiveButton("停用") { _, _ -> registerDisableCallback() }
        val dialog = builder.show()

        // The buttons exist only after show(), so colouring must follow it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor2(R.color.warnColor))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor2(R.color.muted))
    }

    private fun registerDisableCallback() {
        val pd = KProgressHUD.create(this).show()
        // The HUD is dismissed on every result. Code 0 shows a success dialog and then leaves the
        // screen, while any other code shows msg.
        PluginManager.disablePlugin(javaClass.name) { code: Int, msg: String ->
            pd.dismiss()
            if (code == 0) {
                DialogUtils.showSuccessThen(this) { onBackPressed() }
            } else DialogUtils.showAlert(
                this,
                msg
            )
        }
    }

    private fun setupRechargeStats() {
        // Rows are collected in call order and bound to the list at the end.
        val m = FormBuilder(this)

        m.addHeaderRow(R.mipmap.dc_recharge_icon, "会员自主充值", "充值账单在【收银交账】中")
        // Tip rows are placed between groups, and one also follows the last pair.
        m.addTipRow()

        // Opens BrowserActivity with a fixed rule page in the "url" extra.
        m.addActionLinkRow("自动提现规则", "点击查看") {
            startActivity(
                Intent(this, BrowserActivity::class.java).putExtra(
                    "url",
                    "https://app.example/url/dc_recharge_rule"
                ),
                ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
            )
        }

        m.addTipRow()

        // Each period adds a count row with the 笔 unit appended, then an amount row passed through
        // formatCurrency.
        m.addLinkRow("当天充值笔数", "${DcRechargeState.statistics.today.count}笔")
        m.addLinkRow("当天充值金额", DcRechargeState.statistics.today.amount.formatCurrency())
        m.addTipRow()
        m.addLinkRow(
            "昨天充值笔数",
            "${DcRechargeState.statistics.yesterday.count}笔"
        )
        m.addLinkRow(
            "昨天充值金额",
            DcRechargeState.statistics.yesterday.amount.formatCurrency()
        )
        m.addTipRow()
        m.addLinkRow(
            "本月充值笔数",
            "${DcRechargeState.statistics.currentMonth.count}笔"
        )
        m.addLinkRow(
            "本月充值金额",
            DcRechargeState.statistics.currentMonth.amount.formatCurrency()
        )
        m.addTipRow()
        m.addLinkRow(
            "上月充值笔数",
            "${DcRechargeState.statistics.lastMonth.count}笔"
        )
        m.addLinkRow(
            "上月充值金额",
            DcRechargeState.statistics.lastMonth.amount.formatCurrency()
        )
        m.addTipRow()
        // Bind last so the ListView receives every row added above.
        m.bindListView(findViewById<ListView>(ViewIds.plugin_dc_recharge_list))
    }

}
