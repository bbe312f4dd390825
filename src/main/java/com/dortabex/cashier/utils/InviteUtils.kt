/*
 * Creates and accepts employee invitation keys for the active shop. buildInviteMessage encrypts an
 * employee uid into a key, logs it in the "invite" preference and returns share text. checkInvite
 * reads the clipboard, and a key between two ￥ marks that is not in that log opens an accept
 * dialog. Accepting submits the key, and InviteResultHandler either switches the active shop and
 * restarts at BootActivity or shows the error. The shared completion field holds the caller's
 * callback until one of these paths runs it.
 */
package com.dortabex.cashier.utils

import JfCrypter.JfCrypter as JfCrypter_2
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.AppUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.BootActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.fmt
import org.json.JSONObject
import java.util.Date
import java.util.regex.Pattern

object InviteUtils {
    val instance get() = this
    /**
     * Set by checkInvite(completion). It is cleared after running when no new key is found or
     * after the error confirm, while the reject button runs it and leaves it set.
     */
    private var completion: (() -> Unit)? = null
    fun checkInvite(completion: () -> Unit) {
        InviteUtils.completion = completion
        checkClipboard()
    }

    fun checkInvite(employee: UserSync.User) = buildInviteMessage(employee)

    fun checkClipboard() {
        readClipboardInvite(InviteDialogAction)
    }


    fun buildInviteMessage(employee: UserSync.User): String {
        // Throws when no shop is active, since the text needs its city, district and name.
        val activeShop = ShopRepository.getActiveShop()!!
        val dateCode = Date().fmt("yyyyMMddMMdd")
        val encrypted = JfCrypter_2.encrypt(JfCrypter_2.md5(AppUtils.getAppPackageName()), dateCode, employee.uid.toString())
        val inviteLog = CApp.preferences.getString("invite", "")

        // Logging each new key lets readClipboardInvite ignore keys this device issued itself, and
        // the check keeps a key from being logged twice.
        if (!inviteLog.contains(encrypted))
            CApp.preferences.edit().putString("invite", "$inviteLog$encrypted").apply()

        return "来自${activeShop.city}${activeShop.district}【${activeShop.shopName}】店的收银员邀请\n\n" +
                "https://app.example/url/cashier_bind?key=${encrypted}"
    }

    private fun readClipboardInvite(onInvite: (String) -> Unit) {
        //获取inviteCodes
        val inviteCodes = CApp.preferences.getString("invite", "") ?: ""
        val cm = CApp.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // 判断剪贴板的数据是否为纯文本
        if (cm?.primaryClip?.description?.getMimeType(0) == ClipDescription.MIMETYPE_TEXT_PLAIN) {
            // 如果剪贴板中有数据，也是文本
            if (cm.hasPrimaryClip() && (cm.primaryClip?.itemCount ?: 0) > 0) {
                val readClipboard: String = cm.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
                if (readClipboard.contains("")) { // 对应的复制文本
                    readClipboard.let {
                        // 提取两个￥之间的口令
                        val pattern = Pattern.compile("(?<=￥)([0-9a-zA-Z\\/\\+]*={0,2})(?=￥)")
                        val matcher = pattern.matcher(readClipboard)
                        if (matcher.find() && matcher.groupCount() > 0) {
                            val shareCode = matcher.group(0)
                            shareCode?.let {
                                // A key already in the local log was issued here, so it is ignored
                                // and the completion runs instead.
                                if (!inviteCodes.contains(it)) {
                                    // 读取复制链接后清空剪贴板
                                    cm.setPrimaryClip(ClipData.newPlainText("", ""))
                                    onInvite(matcher.group(0))
                                    return
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs the completion once and clears it, so a later checkClipboard call without a new
        // callback does not repeat it.
        completion?.apply {
            invoke()
            completion = null
        }
    }

    private fun submitInviteCode(code: String) {
        // Sends the key under "code" in a JSON body to the "user" resource, and
        // InviteResultHandler receives the reply.
        ApiClient.patch(
            "user",
            JSONObject(
                mapOf(
                    "code" to code
                )
            ),
            InviteResultHandler
        )
    }

    private fun restartApp() {
        val topActivity: Activity = ActivityUtils.getTopActivity()
        // Shows success on the top activity and passes RestartToBootAction to DialogUtils as the
        // follow-up.
        DialogUtils.showSuccessThen(topActivity, RestartToBootAction)
    }

    object InviteDialogAction : (String) -> Unit {
        override fun invoke(code: String) {
            showInviteDialog(code)
        }

        private fun showInviteDialog(code: String) {
            AlertDialog.Builder(ActivityUtils.getTopActivity(), R.style.CDialog).apply {
                setMessage("收到一条邀请为前台收银员的密令。是否接受？")
                setCancelable(false)
                setPositiveButton("接受", AcceptInviteClickListener(code))
                setNegativeButton("拒绝", RejectInviteClickListener)
                create().show()
            }
        }

        class AcceptInviteClickListener(private val code:String) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                submitInviteCode(code)
            }
        }

        object RejectInviteClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
                completion?.invoke()
            }
        }
    }

    object InviteResultHandler : (Int, String, Any) -> Unit {
        override fun invoke(code: Int, info: String, msg: Any) {
            LogUtils.a(code, info, msg)
            // Code 0 is treated as success. A sid above 0 in the reply object becomes the active
            // shop before the restart, and a missing or zero sid keeps the current one.
            if (code == 0) {
                (msg as? JSONObject)?.apply {
                    if (optInt("sid", 0) > 0) ShopRepository.setActiveSid(
                        optInt(
                            "sid",
                            0
                        )
                    )
                }
                restartApp()
            } else {
                // With a pending completion, the error is shown as a confirm dialog whose button
                // runs and clears it; otherwise a plain alert shows info.
                completion?.apply {
                    val topActivity: Activity = ActivityUtils.getTopActivity()
                    DialogUtils.showConfirm(topActivity, info) { _, _ ->
                        completion!!.invoke()
                        completion = null
                    }
                } ?: run {
                    val topActivity: Activity = ActivityUtils.getTopActivity()
                    DialogUtils.showAlert(topActivity, info)
                }
            }
        }
    }

    object RestartToBootAction : () -> Unit {
        override fun invoke() {
            restartBootActivity()
        }

        private fun restartBootActivity() {
            // Every activity is finished before BootActivity starts, so no earlier screen stays
            // under it.
            ActivityUtils.finishAllActivities()
            ActivityUtils.startActivity(BootActivity::class.java)
        }
    }
}
