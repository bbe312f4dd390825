/*
 * Sends and checks SMS verification codes for a phone number on the "phone" endpoint; the
 * AuthAction string tells the server the purpose. Both methods check input locally first, show a
 * KProgressHUD during the request, and report through the completion after a success or error
 * dialog. If the activity was destroyed before the reply arrives, the callback returns early, so
 * the HUD is not dismissed and the completion never runs.
 */
package com.dortabex.cashier.utils

import android.app.Activity
import com.kaopiz.kprogresshud.KProgressHUD
import org.json.JSONObject
import java.util.regex.Pattern

object PhoneAuthHelper {
    val instance get() = this
    enum class AuthAction(private val string: String) {
        LOGIN("login"),
        CHANGE("reset_phone_number"),
        REG("reg"),
        LOGOUT("logout");

        fun value(): String {
            return this.string
        }
    }

    object Action { val LOGIN = AuthAction.LOGIN; val CHANGE = AuthAction.CHANGE; val REG = AuthAction.REG; val LOGOUT = AuthAction.LOGOUT }

    fun sendSmsCode(
        activity: Activity,
        action: AuthAction,
        pn: String,
        completion: (Boolean, String) -> Unit
    ) {

        // Accepts exactly 11 digits starting with 1, for example 13812345678; bad input calls the
        // completion with false before the alert appears.
        if (!Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}").matcher(pn).matches()) {
            completion(false, "手机号格式错误！")
            DialogUtils.showAlert(activity, "手机号格式错误！")
            return
        }

        val hud = KProgressHUD(activity)
        hud.show()
        ApiClient.instance.post(
            "phone",
            JSONObject(mapOf("phone_number" to pn, "action" to action.value()))
        ) { status, info, _ ->
            if (activity.isDestroyed)
                return@post
            hud.dismiss()
            if (status == 0)
                // On success, the completion runs only inside the success dialog's callback.
                DialogUtils.showSuccessThen(activity) {
                    completion(status == 0, info)
                }
            else {
                DialogUtils.showAlert(activity, info)
                completion(status == 0, info)
            }
        }

    }

    fun verifySmsCode(
        activity: Activity,
        pn: String,
        action: AuthAction,
        code: String,
        completion: (Boolean) -> Unit
    ) {
        if (!Pattern.compile("^1[3|4|5|6|7|8|9]\\d{9}").matcher(pn).matches()) {
            completion(false)
            DialogUtils.showAlert(activity, "手机号格式错误！")
            return
        }
        // matches() needs the whole code to be exactly four digits, so 12345 and 12a4 are both
        // rejected.
        if (!Pattern.compile("^\\d{4}").matcher(code).matches()) {
            completion(false)
            DialogUtils.showAlert(activity, "验证码错误！")
            return
        }
        val hud = KProgressHUD(activity)
        hud.show()
        ApiClient.instance.patch("phone",
            JSONObject(mapOf("phone_number" to pn, "action" to action.value(), "code" to code))
        ) { status, info, data ->
            if (activity.isDestroyed)
                return@patch
            hud.dismiss()
            if (status == 0) {
                if (data is JSONObject) {
                    // A missing open_aid gives an empty string from optString, and that empty
                    // string is still stored as the account uuid.
                    val aid = data.optString("open_aid")
                    AccountPrefs.instance.accountUuid = aid
                }
                DialogUtils.showSuccessThen(activity) {
                    completion(status == 0)
                }
            } else {
                completion(false)
                DialogUtils.showAlert(activity, info)
            }
        }
    }
}
