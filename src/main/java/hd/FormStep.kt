package hd

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import base.MerchantKind
import com.dortabex.cashier.app.mall.applyment.WxMApplymentSegmentActivity
import fd.ApplymentStore
import gc.Step
import rd.DialogHelper
import session.AppSession

/**
 * The materials of the applyment, one row each in the order they are filled in: a row opens its
 * form when it is done or next, the later ones wait.
 */
class FormStep : Step() {
    private var block: LinearLayout? = null

    override fun createView(parent: ViewGroup): View {
        val b = StepViews.block(parent.context)
        block = b
        fill(b)
        return b
    }

    override fun onResume() {
        block?.let { it.removeAllViews(); fill(it) }
    }

    private fun fill(b: LinearLayout) {
        val ctx = b.context
        val form = ApplymentStore.currentForm()
        val food = AppSession.shopState().merchant().kind() == MerchantKind.Kind.Food
        b.addView(StepViews.text(ctx, "填写资料", 18f, android.graphics.Color.BLACK))
        val rows = listOf(
            Triple("营业执照正本", "license", form.isLicenseDone() to form.isLicensePending()),
            Triple("法人身份证", "idCard", form.isIdCardDone() to form.isIdCardPending()),
            Triple("经营场所${if (food) "及卫生许可证" else ""}照片", "pic", form.isPicDone() to form.isPicPending()),
            Triple("结算账户", "account", form.isAccountDone() to form.isAccountPending()),
            Triple("门店信息", "shop", form.isShopDone() to form.isShopPending())
        )
        rows.forEach { (title, key, st) ->
            val (done, pending) = st
            val value = if (pending) (if (key == "account" || key == "shop") "待设置" else "待上传") else if (done) "完成" else ""
            b.addView(StepViews.row(ctx, title, value, done) {
                if (done || pending) {
                    host.startActivity(Intent(host, WxMApplymentSegmentActivity::class.java)
                        .putExtra("title", title).putExtra("fragment", key))
                } else {
                    DialogHelper.showMessage(host, "请按步骤顺序操作")
                }
            })
        }
    }
}
