/*
 * Shows the voucher currently held by VoucherRepository in a VoucherDetailFragment and lets the
 * user delete it from the action bar. onCreate reads VoucherRepository.current() to fill the
 * fragment, and deleteVoucher reads it again when the menu item is chosen, so a voucher must be
 * selected there before this screen opens.
 */
package com.dortabex.cashier.app.mall.voucher

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.marketing.container.MarketingShopCheckActivity
import com.dortabex.cashier.extension.navigate
import com.dortabex.cashier.application.BaseActivity
import jc.VoucherDetailFragment
import rd.DialogHelper
import ub.VoucherRepository

class ShopVoucherDetailActivity : BaseActivity() {
    /**
     * 检测门店信息，如果不完善，提示用户前往完善
     * @return Boolean 是否弹出了提示
     */
    private fun showStoreInfoIncompleteDialog(): Boolean {
        // The dialog is shown only when the shop info is incomplete; confirming it opens
        // MarketingShopCheckActivity, and the return value reports whether the dialog was shown.
        if (MarketingShopCheckActivity.isShopInfoIncomplete()) {
            DialogHelper.showConfirm(this, "门店基础信息缺失", "分享前请先完善门店基础信息！") { _, _ ->
                navigate(this, MarketingShopCheckActivity::class.java)
            }
            return true
        }
        return false
    }

    private fun deleteVoucher() {
        // With no current voucher the method returns before any progress HUD appears, so the tap
        // does nothing.
        val v = VoucherRepository.current() ?: return
        val hud = KProgressHUD(this).show()
        // On success the screen is left through onBackPressed after the 2000 ms success dialog. On
        // failure the HUD is only dismissed and no message is shown.
        VoucherRepository.delete(v) { ok ->
            if (ok) {
                DialogHelper.showSuccess(this, hud, "删除成功", 2000L) {
                    onBackPressed()
                }
            } else {
                hud.dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)
        // The layout is set before this check, so with no current voucher the screen stays an
        // empty container with no title, fragment or shop-info prompt.
        val voucher = VoucherRepository.current() ?: return
        title = "现金券详细"
        supportActionBar?.subtitle = "发送给顾客"
        intent.putExtra("title", "现金券详细")
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment, VoucherDetailFragment().apply {
                // The first and last Args fields are empty strings, and the detail name fills two
                // positions in a row.
                setArgs(VoucherDetailFragment.Args("", voucher.detail().title(), voucher.detail().subtitle(), voucher.detail().name(), voucher.detail().name(), voucher.detail().note(), ""))
            }, "main").commit()

        // The Boolean result is ignored, and the prompt opens after the fragment transaction is
        // committed.
        showStoreInfoIncompleteDialog()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        addMenuItem(menu, "删除")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item fails this comparison and goes to the superclass like any other id.
        if (item?.itemId == R.id.action_text_btn) {
            deleteVoucher()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
