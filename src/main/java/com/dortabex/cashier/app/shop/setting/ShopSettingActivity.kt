/*
 * Builds the settings screen as a single ItemAdapter list of spacer, value and action rows, which
 * is attached to the layout's recycler in onCreate and refilled on each onResume. Most row taps
 * open another activity through openActivity. The logout row instead opens a confirmation dialog,
 * then clearCache, where the cache manager's logout result decides whether the app relaunches.
 */
package com.dortabex.cashier.app.shop.setting

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.support.v7.app.AlertDialog
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.CashierSettingActivity
import com.dortabex.cashier.app.main.activity.AccountActivity as AccountSettingActivity
import com.dortabex.cashier.app.main.activity.AccountActivity as ShopSwitchActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import lc.ActionItem
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import rd.UserSession
import sd.CacheManager

class ShopSettingActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * Created once with the activity and reused; buildItems empties and refills this same
     * instance, so the recycler stays attached to it.
     */
    private val adapter = ItemAdapter()

    /**
     * Shows the progress HUD before the asynchronous logout. The callback always dismisses it, but
     * only calls AppUtils.relaunchApp() when logout reports success.
     */
    private fun clearCache() {
        val hud = KProgressHUD(this).show()
        CacheManager.instance.logout(this) { done ->
            hud.dismiss()
            if (done) AppUtils.relaunchApp()
        }
    }

    private fun showLogoutDialog() {
        val dlg = AlertDialog.Builder(this)
            .setTitle("警告")
            .setMessage("确定退出登录此设备么？")
            .setPositiveButton("退出登录") { _, _ -> clearCache() }
            .setNegativeButton("取消", null)
            .show()
        // getButton is called only after show(), because AlertDialog creates its buttons when it
        // is shown. The confirm button is recoloured with the danger colour and cancel with the
        // muted colour.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ColorUtils.getColor(R.color.dangerColor))
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ColorUtils.getColor(R.color.muted))
    }

    private fun buildItems() {
        // Clearing first matters because this runs on every onResume; without it, each return to
        // the screen would append another full set of rows.
        adapter.clear()
        // 上间距
        adapter.add(SpacerItem().build())

        // 账号（点击进入账号设置）
        adapter.add(
            BalanceItemRow("账号", UserSession.instance.accountName())
                .onClick { openAccountSettings(it) }
                .build()
        )

        // 间距
        adapter.add(SpacerItem().build())

        // 收银设置（入口到 CashierSettingActivity）
        adapter.add(
            BalanceItemRow("收银", "")
                .onClick { openCashierSettings(it) }
                .build()
        )

        // 间距
        adapter.add(SpacerItem().build())

        // 主题设置（入口到 ThemeSettingActivity）
        adapter.add(
            BalanceItemRow("主题设置", "")
                .onClick { openThemeSettings(it) }
                .build()
        )

        // 切换门店
        val h = SizeUtils.dp2px(56f)
        // h is shared by the two action rows below; at a screen density of 2.0, 56 dp becomes 112
        // px.
        adapter.add(SpacerItem().build())
        adapter.add(
            ActionItem("切换门店", h)
                .styleTitle { vh ->
                    vh.titleView().setTextColor(ColorUtils.getColor(R.color.text))
                    vh.titleView().setTextSize(18f)
                }
                .onClick { openShopSwitch(it) }
                .build()
        )

        adapter.add(SpacerItem().build())

        adapter.add(
            ActionItem("退出登录", h)
                .styleTitle { vh ->
                    vh.titleView().setTextColor(ColorUtils.getColor(R.color.text))
                    vh.titleView().setTextSize(18f)
                }
                .onClick { onLogoutClicked(it) }
                .build()
        )

        // 底部间距
        adapter.add(SpacerItem(" ").height(66f).build())

        // Called only after every row has been added.
        adapter.submit()
    }

    private fun openAccountSettings(v: View?) {
        // 使用扩展方法打开页面
        openActivity(AccountSettingActivity::class.java)
    }

    private fun openCashierSettings(v: View?) {
        // 使用扩展方法打开页面
        openActivity(CashierSettingActivity::class.java)
    }

    private fun openThemeSettings(v: View?) {
        // 使用扩展方法打开页面
        openActivity(ThemeSettingActivity::class.java)
    }

    private fun openShopSwitch(v: View) {
        openActivity(ShopSwitchActivity::class.java)
    }

    private fun onLogoutClicked(v: View) {
        showLogoutDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation must come before attachTo, which needs binding.recycler; no rows are added
        // here, since onResume follows onCreate and builds them.
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "设置"
        // Writes the title just set into this activity's own intent extras under the key "title".
        intent.putExtra("title", title)

        adapter.attachTo(binding.recycler)
    }

    /**
     * Rebuilding here, not only in onCreate, rereads the account name from UserSession, so a
     * change made on a page opened from this list shows on return.
     */
    override fun onResume() {
        super.onResume()
        buildItems()
    }
}
