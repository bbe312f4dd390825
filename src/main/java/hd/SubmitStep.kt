package hd

import android.view.View
import android.view.ViewGroup
import com.kaopiz.kprogresshud.KProgressHUD
import fd.ApplymentStore
import gc.Step
import rd.DialogHelper
import rd.EventBus
import session.AppSession

/**
 * Files the applyment: refused with the first missing material until the form is complete; once
 * the server takes it, the screen shows the new state.
 */
class SubmitStep : Step() {
    override fun createView(parent: ViewGroup): View {
        val b = StepViews.block(parent.context)
        b.addView(StepViews.text(b.context, "提交后由微信支付审核，一般10分钟左右完成。", 14f, android.graphics.Color.GRAY))
        b.addView(StepViews.button(b.context, "提交申请") { submit() })
        return b
    }

    private fun submit() {
        val form = ApplymentStore.currentForm()
        val missing = form.missing()
        if (missing.isNotEmpty()) {
            DialogHelper.showMessage(host, missing.first())
            return
        }
        form.setUserId(AppSession.userState().user().id())
        form.setMerchantId(AppSession.shopState().merchant().id())
        val hud = KProgressHUD(host).setCancellable(false).setLabel("提交中").show()
        ApplymentStore.submit { ok ->
            hud.dismiss()
            // The applyment screen shows the state the server answered with.
            if (ok) EventBus.post("com.dortabex.cashier.animation")
        }
    }
}
