package helper

import com.dortabex.cashier.utils.AccountPrefs

/**
 * First-launch setup after the user accepted the first-launch dialog: makes and stores the
 * device id ("did") that later starts skip the welcome screen by.
 */
object AppInitializer {
    fun start() {
        AccountPrefs.instance.deviceId
    }
}
