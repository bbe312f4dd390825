/*
 * Requests runtime permissions through PermissionUtils and runs a completion once they are
 * granted. Callers first call setPermissions, which stores the list in this shared singleton, and
 * then call requestPermission; the list stays until the next setPermissions. The completion runs
 * from onGranted and never from onDenied. When a permission is denied forever, a dialog offers to
 * open the app's settings screen instead.
 */
package com.dortabex.cashier.utils

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import com.blankj.utilcode.util.PermissionUtils
import com.dortabex.cashier.application.CApp

object PermissionHelper {
    val instance get() = this
    val sharedInstance get() = this
    object PermissionGrantAll : PermissionUtils.OnRationaleListener {
        override fun rationale(activity: com.blankj.utilcode.util.UtilsTransActivity, shouldRequest: PermissionUtils.OnRationaleListener.ShouldRequest) {
            // Skips any rationale screen and lets the system request go ahead at once.
            shouldRequest.again(true)
        }
    }

    fun hasPhonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            CApp.instance,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
    }

    class PermissionResultCallback(
        private val completion: () -> Unit,
        private val context: Context,
        private val tip: String
    ) :
        PermissionUtils.FullCallback {

        object OpenSettingsListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                PermissionUtils.launchAppDetailsSettings()
            }
        }

        override fun onGranted(permissionsGranted: MutableList<String>) {
            this.completion()
        }

        override fun onDenied(
            permissionsDeniedForever: MutableList<String>,
            permissionsDenied: MutableList<String>
        ) {
            // Only permissions denied forever get the dialog; ordinary denials end silently, so
            // the caller can ask again later.
            if (!permissionsDeniedForever.isNullOrEmpty()) {
                val builder = AlertDialog.Builder(context)
                    .setMessage(this.tip)
                    .setPositiveButton("前往设置", OpenSettingsListener)
                    .setCancelable(false)
                    .setNegativeButton("取消", null)
                builder.show()
            }
        }
    }

    /**
     * Starts empty and is shared by every caller of this object.
     */
    private var permissions: Array<out String> = arrayOf()
    fun setPermissions(vararg permissions: String): PermissionHelper {
        this.permissions = permissions
        return this
    }

    fun requestPermission(context: Context, tip: String, completion: () -> Unit) {
        PermissionUtils.permission(
            *this.permissions
        ).rationale(PermissionGrantAll)
            .callback(PermissionResultCallback(completion, context, tip))
            .request()
    }
}
