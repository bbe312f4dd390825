package applymentform

import android.content.Intent
import com.dortabex.cashier.app.wx_pay.applyment.WxPayMerchantLicenceActivity
import fd.ApplymentStore
import rd.DialogHelper

/** The business licence: its photo, then its fields proofread against the photo. */
class LicenseFragment : MaterialFragment() {
    override fun fill() {
        val l = form.license
        photo("营业执照照片", l.imageUrl) { l.imageUrl = it }
        val summary = if (l.name.isBlank()) "待校对" else "${l.name} ${l.code}"
        link("执照信息", summary) {
            if (l.imageUrl.isBlank()) DialogHelper.showMessage(requireContext(), "请先上传营业执照照片") else proofread(l.imageUrl)
        }
    }

    /** A new licence photo is proofread at once. */
    override fun onPhoto(set: (String) -> Unit, url: String) {
        super.onPhoto(set, url)
        proofread(url)
    }

    private fun proofread(url: String) {
        ApplymentStore.startDraft(url)
        startActivity(Intent(requireContext(), WxPayMerchantLicenceActivity::class.java))
    }

    override fun done() = form.isLicenseDone()
    override fun missing() = form.missing().firstOrNull { it.contains("营业执照") }
}
