package hd

import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.R
import fd.ApplymentState
import fd.ApplymentStore
import gc.Step
import rd.MiniProgramLauncher

/**
 * An applyment that did not go through (rejected with its reasons, or canceled), or one that
 * waits for the merchant to confirm and sign in WeChat Pay's merchant mini program.
 */
class RejectedStep : Step() {
    override fun createView(parent: ViewGroup): View {
        val ctx = parent.context
        val state = ApplymentStore.current()
        return when (state?.status()) {
            ApplymentState.ApplymentStatus.ToBeConfirmed.value(), ApplymentState.ApplymentStatus.ToBeSigned.value() ->
                StepViews.header(ctx, R.mipmap.wepay, 0, "审核通过，待签约", "请在微信支付商户小程序中确认账户并签约。").apply {
                    addView(StepViews.button(ctx, "去签约") {
                        MiniProgramLauncher.launch("pages/sign/subject/subject") { }
                    })
                }
            ApplymentState.ApplymentStatus.Canceled.value() ->
                StepViews.header(ctx, R.mipmap.info, R.color.mainAlert, "申请单被取消", "请重新提交")
            else ->
                StepViews.header(ctx, R.mipmap.close, R.color.dangerColor, "驳回",
                    state?.reasons()?.joinToString("\n") { "* " + it.message() } ?: "")
        }
    }
}
