package sd

import android.app.Activity
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.PhoneAuthHelper

/**
 * Logs this device out of the account, as AccountActivity does: the server is asked with the
 * LOGOUT action for the bound phone number; done tells whether it accepted (a device with no
 * bound phone is refused).
 */
class CacheManager private constructor() {
    fun logout(activity: Activity, done: (Boolean) -> Unit) {
        PhoneAuthHelper.sendSmsCode(
            activity,
            PhoneAuthHelper.AuthAction.LOGOUT,
            AccountPrefs.devicePhoneNumber
        ) { ok, _ -> done(ok) }
    }

    companion object {
        val instance = CacheManager()
    }
}
