package rd

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.DialogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.fenbenor.data.UserSync
import org.json.JSONObject

/**
 * The other-version screens' dialogs, toasts and input prompts, on the app's DialogUtils and the
 * support AlertDialog. Number prompts give 0.0 when the input is empty or not a number.
 */
object DialogHelper {
    private fun host(): Activity? = ActivityUtils.getTopActivity()

    // ---- toasts ----
    fun toast(msg: String?) = DialogUtils.showGlobalToast(msg ?: "")
    fun showToast(msg: String?) = toast(msg)
    fun showToast(context: Context, msg: String?) = DialogUtils.showToast(context, msg ?: "")

    // ---- messages ----
    fun alert(context: Context, msg: String?) = DialogUtils.showAlert(context, msg ?: "")
    fun alert(msg: String?) { host()?.let { alert(it, msg) } }
    fun showMessage(context: Context, msg: String?) = alert(context, msg)
    fun showMessage(msg: String?) = alert(msg)
    fun showError(msg: String?) = alert(msg)
    fun showWarning(context: Context, msg: String?) = alert(context, msg)

    /** A message whose close button calls then. */
    fun alertThen(context: Context, msg: String?, then: (DialogInterface, Int) -> Unit) =
        DialogUtils.showConfirm(context, msg ?: "", then)

    /** Title, message, 确定 (calls onOk) and 取消. */
    fun confirm(context: Context, title: String, msg: String, onOk: (DialogInterface, Int) -> Unit) =
        DialogUtils.showConfirmDialog(context, title, msg, onOk)
    fun showConfirm(context: Context, title: String, msg: String, onOk: (DialogInterface, Int) -> Unit) =
        confirm(context, title, msg, onOk)

    /**
     * Asked on the first start: the user agrees to the service terms and privacy policy (then
     * agreed runs) or leaves the app.
     */
    fun showFirstLaunchDialog(activity: Activity, agreed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("用户协议与隐私政策")
            .setMessage("欢迎使用！请阅读并同意《用户服务协议》和《隐私政策》后开始使用。")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> agreed() }
            .setNegativeButton("不同意") { _, _ -> activity.finish() }
            .show()
    }

    // ---- success HUDs ----
    fun showConfirm(context: Context, done: () -> Unit) = showSuccess(context, done)
    fun showSuccess(context: Context, done: () -> Unit = {}) = DialogUtils.showSuccessThen(context, done)
    fun showSuccessDialog(context: Context, done: () -> Unit = {}) = showSuccess(context, done)
    fun showDone(context: Context, done: () -> Unit = {}) = showSuccess(context, done)
    fun showSuccess(context: Context, msg: String, done: () -> Unit = {}) = showSuccess(context, msg, 1000L, done)
    fun showSuccess(context: Context, msg: String, ms: Int, done: () -> Unit = {}) = showSuccess(context, msg, ms.toLong(), done)
    fun showSuccess(context: Context, msg: String, ms: Long, done: () -> Unit = {}) =
        showSuccess(context, KProgressHUD.create(context), msg, ms, done)
    fun showSuccess(context: Context, hud: KProgressHUD, msg: String, ms: Int, done: () -> Unit = {}) =
        showSuccess(context, hud, msg, ms.toLong(), done)

    /** Turns hud into a check mark with msg, dismisses it after ms, then calls done. */
    fun showSuccess(context: Context, hud: KProgressHUD, msg: String, ms: Long, done: () -> Unit = {}) {
        val img = ImageView(context)
        img.setImageResource(R.mipmap.ok)
        hud.setCustomView(img).setLabel(msg).show()
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                hud.dismiss()
            } catch (e: Exception) {
            }
            done()
        }, ms)
    }

    // ---- input prompts ----
    /** Text prompt (title, hint); done gets the non-empty text. */
    fun inputText(activity: Activity, title: String, hint: String, done: (String) -> Unit) =
        DialogUtils.showTextInputDialog(activity, title, "", hint, "", done)
    fun inputText(activity: Activity, title: String, msg: String, hint: String, default: String, done: (String) -> Unit) =
        DialogUtils.showTextInputDialog(activity, title, msg, hint, default, done)
    fun showInput(activity: Activity, title: String, hint: String, done: (String) -> Unit) = inputText(activity, title, hint, done)
    fun promptText(activity: Activity, title: String, hint: String, done: (String) -> Unit) = inputText(activity, title, hint, done)
    fun promptSimpleInput(activity: Activity, title: String, hint: String, done: (String) -> Unit) = inputText(activity, title, hint, done)
    fun showTextInput(activity: Activity, title: String, hint: String, done: (String) -> Unit) = inputText(activity, title, hint, done)
    fun showInputDialog(activity: Activity, title: String, hint: String, done: (String) -> Unit) = inputText(activity, title, hint, done)
    fun showInputDialog(activity: Activity, title: String, msg: String, hint: String, default: String, done: (String) -> Unit) =
        inputText(activity, title, msg, hint, default, done)
    fun promptInput(activity: Activity, title: String, msg: String, hint: String, default: String, done: (String) -> Unit) =
        inputText(activity, title, msg, hint, default, done)
    fun promptInput(activity: Activity, title: String, hint: String, default: String, done: (String) -> Unit) =
        inputText(activity, title, "", hint, default, done)

    /** The QR code a member or employee scans to subscribe; done gets the bound user's JSON (null when closed). */
    fun bindWechat(activity: Activity, hud: KProgressHUD, user: UserSync.User, qr: String, done: (JSONObject?) -> Unit) =
        DialogUtils.showLoginQr(activity, hud, user, qr, done)

    /** Number prompt (title, hint); done gets the number (0.0 when empty or on cancel). */
    fun inputNumber(context: Context, title: String, hint: String, done: (Double) -> Unit) =
        DialogUtils.showDecimalInputDialog(context, title, "", hint, "", done)
    fun inputNumber(context: Context, title: String, msg: String, hint: String, default: String, done: (Double) -> Unit) =
        DialogUtils.showDecimalInputDialog(context, title, msg, hint, default, done)
    fun inputNumberWithMessage(context: Context, title: String, msg: String, hint: String, default: String, done: (Double) -> Unit) =
        inputNumber(context, title, msg, hint, default, done)
    /** A day picker opening on day, between yearsBack years ago and yearsAhead years from today. */
    fun showDatePicker(context: Context, day: java.util.Date, yearsBack: Int, yearsAhead: Int, done: (java.util.Date) -> Unit) {
        val at = { years: Int -> java.util.Calendar.getInstance().apply { add(java.util.Calendar.YEAR, years) } }
        picker.DatePickerBuilder(context) { date, _ -> done(date) }
            .selected(java.util.Calendar.getInstance().apply { time = day }).range(at(-yearsBack), at(yearsAhead)).build().show()
    }
    fun showPriceInputDialog(context: Context, title: String, hint: String, done: (Double) -> Unit) = inputNumber(context, title, hint, done)
    fun showConfirmInputDialog(context: Context, title: String, msg: String, hint: String, default: String, done: (Double) -> Unit) =
        inputNumber(context, title, msg, hint, default, done)
    fun promptNumber(context: Context, title: String, hint: String, done: (Double) -> Unit) = inputNumber(context, title, hint, done)
    fun showNumberInput(context: Context, title: String, hint: String, done: (Double) -> Unit) = inputNumber(context, title, hint, done)
    fun showNumberInputDialog(context: Context, title: String, hint: String, done: (Double) -> Unit) = inputNumber(context, title, hint, done)
    fun showNumber(context: Context, title: String, hint: String, done: (Double) -> Unit) = inputNumber(context, title, hint, done)
    fun promptValue(context: Context, title: String, msg: String, hint: String, default: String, done: (Double) -> Unit) =
        inputNumber(context, title, msg, hint, default, done)

    /** Number prompt whose callback also tells whether 确定 (true) or 取消 (false) closed it. */
    fun inputNumberWithConfirm(context: Context, title: String, hint: String, done: (Boolean, Double) -> Unit) {
        val edit = android.widget.EditText(context)
        edit.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        edit.hint = hint
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(edit)
            .setPositiveButton("确定") { _, _ -> done(true, edit.text.toString().toDoubleOrNull() ?: 0.0) }
            .setNegativeButton("取消") { _, _ -> done(false, 0.0) }
            .show()
    }
    fun showCheckedInputDialog(context: Context, title: String, hint: String, done: (Boolean, Double) -> Unit) =
        inputNumberWithConfirm(context, title, hint, done)
}
