package rd

import com.dortabex.cashier.utils.AccountPrefs
import com.fenbenor.data.ShopRepository

/**
 * The signed-in account: its bound phone number, else the current shop's name.
 */
object UserSession {
    val instance get() = this

    fun accountName(): String {
        val phone = AccountPrefs.instance.devicePhoneNumber
        return if (phone.isNotEmpty()) phone else ShopRepository.activeShop?.shopName ?: ""
    }
}
