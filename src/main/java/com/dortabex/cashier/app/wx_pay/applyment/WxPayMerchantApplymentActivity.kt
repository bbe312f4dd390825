/*
 * Shows the WeChat Pay merchant application flow as a list of steps chosen by the stored
 * application status. onCreate first renders from whatever state ApplymentStore already holds,
 * then subscribes statusRenderer to an animation event and refreshLoader to a refresh event.
 * refreshLoader reloads the state behind a progress HUD and re-renders when the load result is
 * non-null. Rendering runs on the main looper, clearing the options menu and setting the action
 * bar title for each status. All subscriptions are dropped in onDestroy.
 */
package com.dortabex.cashier.app.wx_pay.applyment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.kaopiz.kprogresshud.KProgressHUD
import fd.ApplymentState
import gc.BaseActivity
import hd.AuditingStep
import hd.FinishedStep
import hd.FormStep
import hd.RejectedStep
import hd.SubmitStep
import rd.EventBus
import session.AppSession

class WxPayMerchantApplymentActivity : BaseActivity() {
    /**
     * Typed as a Bundle-taking lambda so it can be passed to EventBus.subscribe; the argument is
     * ignored.
     */
    private val refreshLoader = { _: Bundle? ->
        val hud = KProgressHUD(this).show()
            // 加载申请状态
            ApplymentState.ApplymentStore.load {
                // The HUD is dismissed on every load result, but a null result skips re-rendering
                // and leaves the current screen as it is.
                hud.dismiss()
                if (it != null) {
                    statusRenderer(null)
                }
            }

    }
    /**
     * Posting to the main looper keeps the menu and action bar changes on the UI thread, whichever
     * thread the load callback or the event arrives on.
     */
    private val statusRenderer = { _: Bundle? ->
        val applymentState = ApplymentState.ApplymentStore.current()
        if (applymentState != null) Handler(
            Looper.getMainLooper()
        ).post {
            val menu = this@WxPayMerchantApplymentActivity.optionsMenu()
            menu?.clear()
            // There is no else branch, so an unmatched status leaves the title and steps as they
            // were, e.g. still showing 载入中 from onCreate.
            when (applymentState.status()) {
                // 申请中
                ApplymentState.ApplymentStatus.Editing.value() -> {
                    this@WxPayMerchantApplymentActivity.supportActionBar?.setTitle("申请")
                    this@WxPayMerchantApplymentActivity.showSteps(listOf(FormStep(), SubmitStep()))
                }
                // 审核中
                ApplymentState.ApplymentStatus.Auditing.value() -> {
                    this@WxPayMerchantApplymentActivity.supportActionBar?.setTitle("审核中")
                    this@WxPayMerchantApplymentActivity.showSteps(listOf(AuditingStep()))
                }
                // 重新申请
                in listOf(
                    ApplymentState.ApplymentStatus.Canceled.value(),
                    ApplymentState.ApplymentStatus.Rejected.value()
                ) -> {
                    this@WxPayMerchantApplymentActivity.supportActionBar?.setTitle("申请")
                    this@WxPayMerchantApplymentActivity.showSteps(
                        listOf(
                            RejectedStep(),
                            FormStep(),
                            SubmitStep()
                        )
                    )
                }
                // 等待签约
                in listOf(
                    ApplymentState.ApplymentStatus.ToBeConfirmed.value(),
                    ApplymentState.ApplymentStatus.ToBeSigned.value()
                ) -> {
                    this@WxPayMerchantApplymentActivity.supportActionBar?.setTitle("待签约")
                    this@WxPayMerchantApplymentActivity.showSteps(listOf(RejectedStep()))
                }
                // 申请成功
                ApplymentState.ApplymentStatus.Finished.value() -> {
                    // The title becomes 待设置 while the shop has no wxPayConfig, and 详细 once one
                    // exists.
                    this@WxPayMerchantApplymentActivity.supportActionBar?.setTitle(
                        if (AppSession.current().shop().wxPayConfig() == null) "待设置" else "详细"
                    )
                    this@WxPayMerchantApplymentActivity.showSteps(listOf(FinishedStep()))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "微信支付商户"
        // Copies the activity title into the launching intent under the title key.
        intent.putExtra("title", title)
        this.supportActionBar?.setTitle("载入中")
        this.setRefreshEnabled( false)
        // Uses only cached state; when ApplymentStore.current() is null, nothing is drawn until
        // the refresh event arrives.
        statusRenderer(null)

        // 监听动画然后更新状态
        EventBus.subscribe(this, "com.dortabex.cashier.animation", callback = statusRenderer)
        // 监听刷新，重新加载状态
        EventBus.subscribe(this, "MarketingActivityRefresh", refreshLoader)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes both subscriptions so their callbacks can't touch this activity after it is
        // destroyed.
        EventBus.unsubscribe(this)
    }
}
