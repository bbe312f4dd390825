package lib.kit.app.util

import com.dortabex.cashier.utils.AccountPrefs

/** The signed-in account of this device: its id and its bound phone ("" when none is bound). */
object SessionUser {
    fun accountId(): String = AccountPrefs.accountUuid

    fun phone(): String = AccountPrefs.devicePhoneNumber
}
