/*
 * Provides the app's modal UI: short toasts, text and number input dialogs, a timed success HUD,
 * alerts and confirmations, and a QR-code login flow. Each input dialog puts an EditText inside an
 * AlertDialog. When the dialog shows, it focuses the field, selects its text and opens the
 * keyboard, retrying once after 200 ms. The entered value then goes to a completion callback. The
 * QR flow keeps the user, the callback and the dialog in object-level fields and shows the
 * generated code in a non-cancelable dialog. It then polls the user endpoint every 3 seconds until
 * a qualifying reply, the close button or the retry limit. Clearing the shared dialog field is
 * what stops the polling, and a second call overwrites the state of the first.
 */
package com.dortabex.cashier.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColor2
import org.json.JSONObject

object DialogUtils {
    /**显示简单提示*/
    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示数字输入对话框
     * @param context 作为Dialog的宿主
     * @param title 标题
     * @param info 提示信息
     * @param defaultValue 默认值
     * @param completion 完成回调，包含输入的数字
     */
    fun showDecimalInputDialog(
        context: Context,
        title: String,
        info: String,
        hint: String,
        defaultValue: String,
        completion: (Double) -> Unit
    ) {
        val editText = EditText(context)
        editText.setEms(10)
        editText.setText(defaultValue, TextView.BufferType.EDITABLE)
        // The number class with the decimal flag allows digits and one decimal point but no sign
        // flag.
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        editText.hint = hint

        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(info)
        builder.setView(editText)
        // Back and outside taps cannot dismiss it, so completion runs only through one of the two
        // buttons.
        builder.setCancelable(false)
        // Text that does not parse becomes 0.0: "12.5" gives 12.5, while "" or "." give 0.0.
        builder.setPositiveButton("确定") { _: DialogInterface, _: Int -> completion(editText.text.toString().toDoubleOrNull() ?: 0.0) }
        // Cancel also reports 0.0, so a caller cannot tell a cancel from an entered zero.
        builder.setNegativeButton("取消") { _: DialogInterface, _: Int -> completion(0.0) }
        val dialog = builder.create()
        dialog.setOnShowListener {
            editText.requestFocus()
            val inputManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Selecting the whole default value lets the first keystroke replace it.
            editText.setSelection(0, editText.text.length)
            // showSoftInput can return false while the field is not yet ready for input, so one
            // retry is posted 200 ms later on this thread's looper.
            val status = inputManager.showSoftInput(editText, 0)
            if (!status) {
                val handler = Handler()
                handler.postDelayed({ inputManager.showSoftInput(editText, 0) }, 200)
            }
        }
        dialog.show()
        // -1 and -2 are the positive and negative button ids, and the buttons exist only after
        // show(), so coloring must follow it.
        dialog.getButton(-1).setTextColor(R.color.okColor.getColor2())
        dialog.getButton(-2).setTextColor(R.color.muted.getColor2())
    }

    /**
     * 显示文字输入对话框
     */
    fun showTextInputDialog(
        activity: Activity, title: String, info: String,
        hint: String,
        defaultValue: String, completion: (String) -> Unit
    ) {
        val editText = EditText(activity)
        editText.setEms(10)
        editText.hint = hint
        editText.setText(defaultValue, TextView.BufferType.EDITABLE)
        val builder = AlertDialog.Builder(activity)
        builder.setView(editText)
        builder.setPositiveButton("确定") { _: DialogInterface, _: Int ->
            val text = editText.text.toString()
            // Empty text closes the dialog without calling completion, and Cancel never calls it
            // either.
            if (text != "")
                completion(text)
        }
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        // An empty title or info is skipped, so the dialog gets no title or message area.
        if (title != "")
            dialog.setTitle(title)
        if (info != "")
            dialog.setMessage(info)
        dialog.setOnShowListener {
            editText.requestFocus()
            val inputManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            editText.setSelection(0, editText.text.length)
            val status = inputManager.showSoftInput(editText, 0)
            if (!status) {
                val handler = Handler()
                handler.postDelayed({ inputManager.showSoftInput(editText, 0) }, 200)
            }
        }
        dialog.show()
        dialog.getButton(-1).setTextColor(R.color.okColor.getColor2())
        dialog.getButton(-2).setTextColor(R.color.muted.getColor2())
    }

    /**
     * 显示号码输入对话框
     * @param activity 作为Dialog的宿主
     * @param title 标题
     * @param info 提示信息
     * @param defaultValue 默认值
     * @param completion 完成回调，包含输入的号码
     */
    fun showNumberInputDialog(
        activity: Activity,
        title: String,
        info: String,
        defaultValue: String,
        completion: (String) -> Unit
    ) {
        val editText = EditText(activity)
        editText.setEms(10)
        editText.setText(defaultValue, TextView.BufferType.EDITABLE)
        // The phone input class allows digits and phone symbols, and the value is passed on as a
        // String.
        editText.inputType = InputType.TYPE_CLASS_PHONE
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        builder.setMessage(info)
        builder.setView(editText)
        builder.setPositiveButton("确定") { _: DialogInterface, _: Int ->
            val text = editText.text.toString()
            if (text != "")
                completion(text)
        }
        builder.setNegativeButton("取消", null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            editText.requestFocus()
            val inputManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            editText.setSelection(0, editText.text.length)
            val status = inputManager.showSoftInput(editText, 0)
            if (!status) {
                val handler = Handler()
                handler.postDelayed({ inputManager.showSoftInput(editText, 0) }, 200)
            }
        }
        dialog.show()
        dialog.getButton(-1).setTextColor(R.color.okColor.getColor2())
        dialog.getButton(-2).setTextColor(R.color.muted.getColor2())
    }

    /**
     * 显示一个对勾的HUD,1秒后完成
     * @param context 作为HUD挂载的宿主
     */
    fun showSuccessThen(context: Context, completion: () -> Unit) {
        val hud = KProgressHUD.create(context)
        val imgView = ImageView(context)
        imgView.setImageResource(R.mipmap.ok)
        imgView.layoutParams = ViewGroup.LayoutParams(SizeUtils.dp2px(10f), SizeUtils.dp2px(10f))
        hud.setCustomView(imgView) //设置一个图像
        hud.show()
        val handler = Handler()
        // After 1000 ms the HUD is dismissed, then completion runs even if the dismiss threw.
        handler.postDelayed(
            {
                try {
                    hud.dismiss()
                } catch (e: Exception) {
                } // 忽略关闭HUD时的异常
                completion.invoke()
            }, 1000
        )
    }

    /**
     * 显示成功的HUD，无需回调
     * @see showSuccessThen
     * @param context
     */
    fun showSuccessHud(context: Context) {
        showSuccessThen(context) {}
    }

    /**
     * Read by the poll task with !! and by the message choice, so it must be set before polling
     * starts.
     */
    private var currentUser: UserSync.User? = null
    /**
     * Receives the login result: the JSON on success, or null on close or timeout.
     */
    private var loginCallback: (JSONObject?) -> Unit = {}

    /**显示登陆的二维码*/
    fun showLoginQr(
        activity: Activity,
        hud: KProgressHUD,
        user: UserSync.User,
        qr: String,
        completion: (JSONObject?) -> Unit
    ) {
        currentUser = user;
        // Role 3 gets the member_oa image, and every other role gets employee_oa.
        val avatar = if (user.role != 3) R.mipmap.employee_oa else R.mipmap.member_oa

        loginCallback = completion;
        // Builds a 200 dp code at error level M. If the bitmap is null, only a toast is shown and
        // completion is never called.
        QrCodeHelper.generateQrCode(
            qr,
            SizeUtils.dp2px(200f),
            QrCodeHelper.ErrorLevel.M,
            avatar
        ) { bitmap ->
            hud.dismiss()
            if (bitmap == null) {
                //显示生成失败提示
                ToastUtils.showShort("二维码生成失败")
            } else {
                showQrCode(activity, bitmap)
            }
        }
    }

    /**
     * Non-null only while the QR dialog is open, and schedulePoll depends on that to keep the loop
     * going.
     */
    private var dialog: AlertDialog? = null

    private fun showQrCode(activity: Activity, bitmap: Bitmap) {
        val lay = LinearLayout(activity)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = SizeUtils.dp2px(30f)
        params.bottomMargin = SizeUtils.dp2px(10f)
        val imageView = ImageView(activity)
        imageView.setImageBitmap(bitmap)
        lay.addView(imageView, params)

        // Posted to the main looper so the dialog is built on the UI thread whatever thread runs
        // the QR callback.
        Handler(Looper.getMainLooper()).post {
            val dialogBuilder = AlertDialog.Builder(activity)
            dialogBuilder.setView(lay)
            dialogBuilder.setCancelable(false)
            // Closing clears the dialog, which stops further polls, reports null and swaps in a
            // no-op callback for later replies.
            dialogBuilder.setPositiveButton("关闭") { _, _ ->
                dialog?.dismiss()
                dialog = null;
                loginCallback(null)
                loginCallback = {}
            }
            dialog = dialogBuilder.create()
            if (currentUser?.role == 3)
                dialog!!.setMessage("微信扫一扫关注公众号，完成订阅\n\n随时随地查余额、收通知、自主充值")
            else
                dialog!!.setMessage("微信扫一扫关注公众号，完成订阅\n\n随时随地查业绩、看提成、收服务通知")
            dialog!!.show()

            // Must run after dialog is assigned, otherwise schedulePoll returns at once.
            schedulePoll()
        }
        // Runs before the posted block, so the counter is zero by the time the first poll fires.
        pollCount = 0
    }

    private var pollCount = 0
    private fun schedulePoll() {
        // A null dialog ends the loop, whether it was closed by a button, a success or a timeout.
        if (dialog == null) return;
        // The same Runnable object is posted each time, 3000 ms after the dialog shows or after
        // the previous reply.
        Handler(Looper.getMainLooper()).postDelayed(LoginPollTask, 3000)
    }

    /**
     * 轮询的最大次数，超过认为关注公众号失败
     */
    private const val POLL_MAX = 20
    private object LoginPollTask : Runnable {
        override fun run() {
            // The response goes to handleLoginResponse, which either finishes the flow or
            // schedules the next poll.
            ApiClient.get("user/${currentUser!!.uid}", null, LoginPollCallback::handleLoginResponse)
        }
    }

    private object LoginPollCallback {
        fun handleLoginResponse(st: Int, msg: String, json: Any) {
            // A reply counts as success only with status 0, a JSONObject body and a unionid longer
            // than 10 characters; anything else counts as a failed attempt.
            if (st == 0 && json is JSONObject && json.optString("unionid", "").length > 10) {
                //登陆完成，进入
                loginCallback(json)
                dialog?.dismiss()
                dialog = null;
            } else {
                pollCount++
                if (pollCount > POLL_MAX) {  //关闭对话框
                    loginCallback(null)
                    dialog?.dismiss()
                    dialog = null
                } else
                    schedulePoll()
            }
        }

    }

    /**显示提示对话框*/
    fun showAlert(context: Context, msg: String?) {
        val dialog = AlertDialog.Builder(context)
        dialog.setMessage(msg)
        // The listener does nothing, so the button only closes the dialog.
        dialog.setNegativeButton("关闭", NoOpClickListener)
        dialog.show()
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }

    }

    fun showConfirm(
        context: Context,
        msg: String,
        completion: (DialogInterface, Int) -> Unit
    ) {
        val dialog = AlertDialog.Builder(context)
        dialog.setMessage(msg)
        // The only button is the negative one, so completion receives the dialog and -2.
        dialog.setNegativeButton("关闭", DialogClickListener(completion))
        dialog.show()
    }

    /**把回调包装为点击监听*/
    private class DialogClickListener(var completion: (DialogInterface, Int) -> Unit) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // The nullable dialog parameter is asserted non-null before it is passed to the Kotlin
            // callback.
            completion(dialog!!, which)
        }
    }

    /**显示全局的toast*/
    fun showGlobalToast(msg: String?) {
        // Uses the current top activity as the toast context, so no caller context is needed.
        Toast.makeText(com.blankj.utilcode.util.ActivityUtils.getTopActivity(), msg, Toast.LENGTH_SHORT).show()
    }

    /**显示确认对话框*/
    fun showConfirmDialog(
        context: Context,
        title: String,
        msg: String,
        callback: (DialogInterface, Int) -> Unit
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setPositiveButton("确定", DialogClickListener(callback))
        // Cancel gets no listener, so the callback runs only for the confirm button, with which
        // equal to -1.
        builder.setNegativeButton("取消", null)
        val alert = builder.create()
        alert.show()
        alert.getButton(-1).setTextColor(R.color.okColor.getColor2())
        alert.getButton(-2).setTextColor(R.color.muted.getColor2())
    }

    // Names other screens call: success HUD, error and message dialogs.
    fun showSuccess(context: Context, completion: () -> Unit = {}) = showSuccessThen(context, completion)
    /**
     * A null message becomes an empty string before it reaches the dialog.
     */
    fun showError(context: Context, msg: String?) = showAlert(context, msg ?: "")
    /**
     * A null message becomes "", and the default completion ignores the click.
     */
    fun showMessage(context: Context, msg: String?, completion: (DialogInterface, Int) -> Unit = { _, _ -> }) = showConfirm(context, msg ?: "", completion)
}
