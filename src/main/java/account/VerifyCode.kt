package account

import android.app.Activity
import com.dortabex.cashier.utils.PhoneAuthHelper

/**
 * Sends the sign-in SMS code to a phone number; done tells whether the server accepted it.
 */
object VerifyCode {
    fun send(activity: Activity, pn: String, done: (Boolean) -> Unit) {
        PhoneAuthHelper.sendSmsCode(activity, PhoneAuthHelper.AuthAction.LOGIN, pn) { ok, _ -> done(ok) }
    }
}
