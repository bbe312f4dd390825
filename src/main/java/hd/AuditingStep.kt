package hd

import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.R
import gc.Step
import rd.EventBus

/** The applyment is being audited: what to expect, and a way to look again. */
class AuditingStep : Step() {
    override fun createView(parent: ViewGroup): View {
        val b = StepViews.header(parent.context, R.mipmap.auditing, R.color.mainGreen, "提交成功，审核中",
            "一般10分钟左右就可以通过审核。\n少数进入人工审核，需要1-3个工作日。")
        b.addView(StepViews.button(b.context, "刷新审核状态") { EventBus.post("MarketingActivityRefresh") })
        return b
    }
}
