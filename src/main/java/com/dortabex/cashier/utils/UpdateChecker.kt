/*
 * Checks a JSON update descriptor and, when it names a newer version code, downloads the APK into
 * memory. After a short delay it offers an upgrade dialog whose confirm action writes the bytes to
 * the cache directory and starts the install. The shared updating flag makes overlapping calls to
 * checkUpdate return early. The flag is cleared when there is no newer version, the download
 * fails, the app is in the background, or the confirmed save completes.
 */
package com.dortabex.cashier.utils

import android.annotation.SuppressLint
import android.os.Handler
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.application.CApp
import org.json.JSONObject
import java.io.File

object UpdateChecker {
    val instance get() = this

    /**
     * Set for the whole check, download and dialog sequence; while it is set, checkUpdate returns
     * immediately.
     */
    private var updating = false

    fun checkUpdate(d: JSONObject) {
        if (updating) {
            return
        }
        updating = true

        val version = d.optInt("version", 0)
        // Only a strictly greater version code triggers a download; a missing "version" falls back
        // to 0, so it never does.
        if (version > com.blankj.utilcode.util.AppUtils.getAppVersionCode()) {
            val apk = d.optString("apk")
            ApiClient.instance.download(apk) { err, body ->
                // responses this small are treated as failed downloads
                if (err == 0 && body.size > 10000) {
                    showUpgradeDialog(d.optString("info", "新版本已经准备好")) {
                        saveApk(body)
                        updating = false
                    }
                } else {
                    updating = false
                }
            }
        } else {
            updating = false
        }
    }

    @SuppressLint("SetWorldReadable")
    private fun saveApk(bs: ByteArray) {
        // Fixed name in the cache directory, so each download deletes and replaces the previous
        // APK.
        val f = File(CApp.instance.cacheDir, "cashier.apk")
        if (com.blankj.utilcode.util.FileUtils.createFileByDeleteOldFile(f)) {
            if (com.blankj.utilcode.util.FileIOUtils.writeFileFromBytesByStream(f, bs, true)) {
                f.setExecutable(true, false)
                f.setReadable(true, false)
                com.blankj.utilcode.util.AppUtils.installApp(f.absolutePath)
            }
        }
    }

    private fun showUpgradeDialog(message: String, action: () -> Unit) {
        val h = Handler()
        h.postDelayed({
            // Runs 1500 ms after posting; if the app is no longer in the foreground, no dialog is
            // shown and the flag is cleared so a later check can try again.
            if (com.blankj.utilcode.util.AppUtils.isAppForeground()) {
                val dialog = UpgradeDialog(ActivityUtils.getTopActivity())
                dialog.setMessage(message)
                        .setOnConfirm(action)
                dialog.show()
            } else {
                updating = false
            }
        }, 1500)
    }
}
