/*
 * Uploads a bitmap as a full-quality JPEG to object storage and returns the stored file key, or an
 * empty string on any failure. uploadImage first gets a token from fetchUploadToken. That method
 * reuses the token cached in CApp.preferences until its expiry passes, and otherwise fetches
 * "fs/token" through ApiClient. Only with a non-empty token does uploadImage build a key and start
 * the SDK upload on the host chosen by uploadConfig.
 */
package com.dortabex.cashier.utils

import android.graphics.Bitmap
import android.support.v4.app.FragmentActivity
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.dortabex.cashier.application.CApp
import okhttp3.HttpUrl
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageUploader {
    val instance get() = this
    // The "cashier.server" setting makes that server the upload host (plain http), and keeps the SDK's upload log home
    private val uploadConfig get() = System.getProperty("cashier.server")?.let { HttpUrl.get(it) }?.let {
        // This is a getter, so the setting is read again on each upload; without the setting, the
        // SDK default over https is used.
        com.qiniu.android.collect.Config.isUpload = false
        Configuration.Builder().useHttps(false).zone(FixedZone(arrayOf("${it.host()}:${it.port()}"))).build()
    } ?: Configuration.Builder().useHttps(true).build()

    private fun buildFileKey(): String {
        // The key is the active shop's sid, the time to the second and .jpg, for example
        // 12.yyyyMMddHHmmss.jpg. Two uploads in the same second for one shop get the same key.
        val dstr = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(Date())
        return "${ShopRepository.activeShop?.sid}.${dstr}.jpg"
    }

    private fun fetchUploadToken(activity: FragmentActivity, completion: (String) -> Unit) {
        val token = CApp.preferences.getString("QNToken", "")
        val expire = CApp.preferences.getLong("QNTokenExpire", 0)
        // A cached token is used while its stored expiry, in epoch milliseconds, is not yet past;
        // an empty token or a zero expiry forces a fetch.
        if (token != null && token != "" && expire >= Date().time)
            completion(token)
        else
            ApiClient.instance.get("fs/token", null) { status, info, data ->
                if (status == 0) {
                    val newToken = if (data is JSONObject && data.optString("token", "") != "")
                        data.optString("token", "") else {
                        DialogUtils.showAlert(activity, "获取上传凭证失败！")
                        completion("")
                        return@get
                    }
                    // The expiry is set locally to one hour (3600000 ms) after the fetch, not
                    // taken from the response.
                    CApp.preferences.edit().putLong("QNTokenExpire", Date().time + 3600000).apply()
                    CApp.preferences.edit().putString("QNToken", newToken).apply()
                    completion(newToken)
                } else {
                    DialogUtils.showAlert(activity, info)
                    completion("")
                }
            }

    }

    fun uploadImage(activity: FragmentActivity, img: Bitmap, completion: (String) -> Unit) {
        fetchUploadToken(activity) { token ->
            if (token == "") {
                completion("")
                return@fetchUploadToken
            }
            val fkey = buildFileKey()
            val up = UploadManager(uploadConfig)
            up.put(
                ImageUtils.bitmap2Bytes(img, Bitmap.CompressFormat.JPEG, 100),
                fkey, token, { key, info, _ ->
                    if (info.isOK) {
                        completion(fkey)
                    } else {
                        completion("")
                        LogUtils.e(info)
                        ToastUtils.showShort(info.error)
                    }
                }, null
            )
        }
    }
}
