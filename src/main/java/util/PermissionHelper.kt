package util

import android.content.Context

/**
 * Asks for permission groups (PermissionConstants names: "PHONE", "CAMERA", "STORAGE" ...) through the
 * app's PermissionHelper; granted runs once all are given, with true.
 */
class PermissionHelper private constructor(private val groups: Array<out String>) {
    fun request(context: Context, tip: String, granted: (Boolean) -> Unit) {
        com.dortabex.cashier.utils.PermissionHelper.setPermissions(*groups).requestPermission(context, tip) { granted(true) }
    }

    companion object {
        fun of(vararg groups: String) = PermissionHelper(groups)
        fun permissions(vararg groups: String) = PermissionHelper(groups)
    }
}
