package hd

import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.R
import fd.ApplymentStore
import gc.Step

/** The applyment went through: the shop now collects with its own merchant. */
class FinishedStep : Step() {
    override fun createView(parent: ViewGroup): View {
        val ctx = parent.context
        val state = ApplymentStore.current()
        val b = StepViews.header(ctx, R.mipmap.wepay, 0, "申请成功", "已开通收款商户")
        b.addView(StepViews.row(ctx, "商户名称", state?.detail()?.merchantName() ?: "", null, null))
        b.addView(StepViews.row(ctx, "商户号", state?.merchantId() ?: "", null, null))
        return b
    }
}
