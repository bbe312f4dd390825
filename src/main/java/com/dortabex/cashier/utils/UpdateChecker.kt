package com.dortabex.cashier.utils

import android.annotation.SuppressLint
import android.os.Handler
import com.blankj.utilcode.util.ActivityUtils
import com.dortabex.cashier.application.CApp
import org.json.JSONObject
import java.io.File

object UpdateChecker {
    val instance get() = this

    private var updating = false

    fun checkUpdate(d: JSONObject) {
        if (updating) {
            return
        }
        updating = true

        val version = d.optInt("version", 0)
        if (version > com.blankj.utilcode.util.b_2.c()) {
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
        val f = File(CApp.getInstance().cacheDir, "cashier.apk")
        if (com.blankj.utilcode.util.g_2.a(f)) {
            if (com.blankj.utilcode.util.f_2.a(f, bs, true)) {
                f.setExecutable(true, false)
                f.setReadable(true, false)
                com.blankj.utilcode.util.b_2.f(f.absolutePath)
            }
        }
    }

    private fun showUpgradeDialog(message: String, action: () -> Unit) {
        val h = Handler()
        h.postDelayed({
            if (com.blankj.utilcode.util.b_2.f()) {
                val dialog = UpgradeDialog(ActivityUtils.getTopActivity())
                dialog.setMessage(message)
                        .setOnConfirm(action)
                dialog.show()
            }
        }, 1500)
    }
}
