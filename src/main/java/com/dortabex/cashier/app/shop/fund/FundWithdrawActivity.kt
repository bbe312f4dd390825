/*
 * Shows the cached fund account balance and lets the user request a withdrawal to a bound WeChat
 * account, with menu entries and buttons that open related screens. onCreate makes sure
 * FundStore.page belongs to the session user's role, loading it if needed, before setupViews wires
 * the views. onResume and the request callback redraw the balance from that shared cache. A
 * withdrawal runs as a chain: requestWithdraw debounces taps, checkWithdrawable gates on balance
 * and binding, showConfirmDialog shows the amount, and only its positive button sends the request.
 * After success the cached page is changed locally, then cleared and reloaded.
 */
package com.dortabex.cashier.app.shop.fund

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.support.v7.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.ViewExtensions
import com.dortabex.cashier.application.BaseActivity
import ld.FundWithdrawBinding
import helper.Analytics
import rd.ApiRequest
import rd.DialogHelper
import session.AppSession
import zc.FundStore
import java.util.Date

/*
账户余额提现
*/
class FundWithdrawActivity : BaseActivity() {
    /**
     * Set in onCreate before any view method runs; setupViews and refreshBalance both read it.
     */
    private lateinit var binding: FundWithdrawBinding
    /**
     * Epoch milliseconds of the last withdraw tap that passed the debounce and found a cached
     * page; 0 lets the first tap through.
     */
    private var lastWithdrawTime = 0L

    /**
     * Item ids 1, 2 and 3 must match the branches in onOptionsItemSelected; the order argument
     * fixes their display order.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "关联微信")
        menu.add(0, 2, 1, "企业认证")
        menu.add(0, 3, 2, "自动提现")

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            1 -> {
                startActivity(
                    Intent(this, FundWXActivity::class.java),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }

            2 -> {
                // With no cached page the tap is consumed and nothing opens. An empty
                // enterpriseName opens FundQYRZActivity; any other value opens
                // FundQYRZInfoActivity.
                val page = FundStore.page ?: return true
                if (page.enterpriseName.isEmpty()) {
                    startActivity(
                        Intent(this, FundQYRZActivity::class.java),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                    )
                } else {
                    startActivity(
                        Intent(this, FundQYRZInfoActivity::class.java),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                    )
                }
                true
            }

            // Opens the same screen as the auto button wired in setupViews.
            3 -> {
                startActivity(
                    Intent(this, FundBankCardActivity::class.java),
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs on every return to this screen, so a balance changed in the shared cache shows without
     * a new request.
     */
    override fun onResume() {
        super.onResume()
        //刷新钱包信息
        refreshBalance()
    }

    private fun refreshBalance() {
        // Reads only the cache and sends no request; a null page leaves the text unchanged.
        val page = FundStore.page ?: return
        binding.balanceText.text = MoneyFormat2.format(page.balance)
    }

    private fun setupViews() {
        // Assumes a page is cached. onCreate calls this only after the cache check passes or the
        // load callback returns a non-null result.
        val page = FundStore.page!!
        binding.balanceText.text = MoneyFormat2.format(page.balance)
        binding.icon.imageTintList = ColorUtils.colorStateList(R.color.goldLight)
        binding.guideButton.setOnClickListener {
            openGuide(
                it
            )
        }
        ViewExtensions.setEnabled(binding.fundWithdraw2wxBtn, true)
        binding.fundWithdraw2wxBtn.setOnClickListener {
            onWithdrawClick(
                it
            )
        }
        ViewExtensions.setEnabled(binding.fundWithdrawAutoBtn, true)
        binding.fundWithdrawAutoBtn.setOnClickListener {
            openBankCard(
                it
            )
        }
    }

    private fun openGuide(view: View) {
        startActivity(
            Intent(this, BrowserActivity::class.java)
                .putExtra("url", "https://app.example/url/shop_withdraw_guide"),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    private fun onWithdrawClick(view: View) {
        requestWithdraw()
    }

    private fun openBankCard(view: View) {
        startActivity(
            Intent(this, FundBankCardActivity::class.java),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    private fun requestWithdraw() {
        // Date().time is in milliseconds: taps less than 3 s after the previous accepted one are
        // dropped.
        if (Date().time - lastWithdrawTime < 3000) return
        val page = FundStore.page ?: return
        // The amount is the smaller of balance and remaining, e.g. balance 500 and remaining 200
        // give 200. It is captured here, and the success callback deducts this figure.
        val c = if (page.balance < page.remaining) page.balance else page.remaining
        // Stamped before the checks, so a tap that ends in the low-balance toast, the bind prompt
        // or a cancel still starts the 3 s window.
        lastWithdrawTime = Date().time
        checkWithdrawable {
            showConfirmDialog {
                val hud = KProgressHUD(this).show()
                // Only sid is sent. The amount c goes into no parameter and is used only for the
                // local deduction after a non-null response.
                ApiRequest("fund/account/balance/withdraw/wx")
                    .param("sid", page.sid.toString())
                    .send {
                        hud.dismiss()
                        // A null response leaves the page unchanged; only the HUD is dismissed.
                        if (it != null) {
                            // E.g. balance 500 with c 200 leaves 300 in the cache until the reload
                            // below replaces it.
                            page.balance -= c
                            DialogHelper.showSuccess(this, "成功发起") {
                                refreshBalance()
                                // Shows the deducted balance first. Clearing the cache then makes
                                // the account reload from the server.
                                FundStore.page = null
                                FundStore.loadAccount { refreshBalance() }
                            }
                        }
                    }
            }
        }
    }

    private fun checkWithdrawable(onWithdrawable: () -> Unit) {
        val page = FundStore.page ?: return
        // A zero or negative balance stops here with a toast, before the binding check runs.
        if (page.balance <= 0) {
            DialogHelper.toast("余额不足以提现！")
            return
        }
        // A blank wxOpenId blocks the withdrawal. The dialog's positive button opens the binding
        // screen, and the callback is not run.
        if (page.wxOpenId.isBlank()) {
            val dialog = AlertDialog.Builder(this)
                .setTitle("未关联微信")
                .setMessage("必须先完成关联微信，才能提现！\n是否现在关联？")
                .setPositiveButton("现在关联") { _, _ ->
                    openWxBind()
                }
                .setNegativeButton("不提现了", null)
                .create()
            dialog.show()
            // AlertDialog returns its buttons only after show(), so the colours are set
            // afterwards.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ColorUtils.color(R.color.okColor))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ColorUtils.color(R.color.muted))
            return
        }
        onWithdrawable()
    }

    private fun openWxBind() {
        startActivity(
            Intent(this, FundWXActivity::class.java),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }

    private fun showConfirmDialog(onConfirm: () -> Unit) {
        val page = FundStore.page ?: return
        // Recomputes the same minimum as requestWithdraw from the current page.
        val c = if (page.balance < page.remaining) page.balance else page.remaining
        // Detail lines appear only when remaining caps the amount. Balance 100 and remaining 200
        // give c 100, equal to balance, so the message is empty. Balance 500 and remaining 200
        // give c 200, and the message lists balance, daily limit and remaining.
        val message = if (c != page.balance) {
            "\n可提余额：${MoneyFormat2.format(page.balance)}" +
                    "\n每日上限：${MoneyFormat2.format(page.dailyLimit)}" +
                    "\n剩余额度：${MoneyFormat2.format(page.remaining)}"
        } else {
            ""
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("本次提现：${MoneyFormat2.format(c)}")
            .setMessage(message)
            .setPositiveButton("发起提现") { _, _ ->
                onConfirm()
            }
            .setNegativeButton("取消", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ColorUtils.color(R.color.okColor))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ColorUtils.color(R.color.muted))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FundWithdrawBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = ""
        val page = FundStore.page
        // A missing cache, or one whose sid differs from the session user's role, is reloaded
        // behind a HUD. A null load result closes the screen through onBackPressed.
        if (page == null || page.sid != AppSession.current.user.role) {
            val hud = KProgressHUD(this).show()
            FundStore.loadAccount {
                hud.dismiss()
                if (it == null) {
                    onBackPressed()
                } else {
                    // Title, tracking and view setup run only after a successful load, so a failed
                    // load neither records the event nor builds the views.
                    intent.putExtra("title", "账户余额提现")
                    Analytics.track("账户余额提现")
                    setupViews()
                    refreshBalance()
                }
            }
            return
        }
        // Cached path: setupViews already writes the balance, and onResume refreshes it again.
        intent.putExtra("title", "账户余额提现")
        Analytics.track("账户余额提现")
        setupViews()
    }
}
