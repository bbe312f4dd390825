/*
 * Keeps identity values in CApp.preferences: an account UUID and a phone number that callers set
 * and read back, and a device ID that is made once and then reused. Each property reads or writes
 * the preferences directly, so nothing but the JSON cache is held in memory, and the Fn-suffixed
 * functions give Java callers fixed method names.
 */
package com.dortabex.cashier.utils

import android.annotation.SuppressLint
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.PhoneUtils
import com.dortabex.cashier.application.CApp
import org.json.JSONObject
import java.util.UUID

object AccountPrefs {
    val instance get() = this
    var cache = JSONObject()
    // Java accessor forms the callers use
    @JvmName("setCacheFn") fun setCache(value: JSONObject) { cache = value }
    @JvmName("getDeviceIdFn") fun getDeviceId() = deviceId
    @JvmName("getAccountUuidFn") fun getAccountUuid() = accountUuid
    @JvmName("setAccountUuidFn") fun setAccountUuid(value: String) { accountUuid = value }
    @JvmName("setDevicePhoneNumberFn") fun setDevicePhoneNumber(value: String) { devicePhoneNumber = value }
    /**
     * 账户UUID
     */
    var accountUuid: String
        get() {
            return CApp.preferences.getString("account_uuid", "") ?: ""
        }
        set(value) {
            // apply() updates memory at once and writes to disk in the background, so a get that
            // follows already sees the new value.
            CApp.preferences.edit().putString("account_uuid", value).apply()
        }
    /**
     * 唯一设备ID
     */
    val deviceId: String
        @SuppressLint("MissingPermission")
        get() {
            var cache = CApp.preferences.getString("did", "")
            // The first read hashes the telephony device ID joined with the Android ID into a
            // name-based UUID and stores it under "did"; later reads return that stored value even
            // if either source changes.
            if (cache == null || cache!!.isEmpty()) {
                cache = UUID.nameUUIDFromBytes(
                    (PhoneUtils.getDeviceId() + DeviceUtils.getAndroidID()).toByteArray()
                ).toString()
                CApp.preferences.edit().putString("did", cache!!).apply()
            }
            return cache!!
        }

    /**
     * 手机号码
     */
    var devicePhoneNumber: String
        get() {
            return CApp.preferences.getString("device_phone_number", "") ?: ""
        }
        set(value) {
            CApp.preferences.edit().putString("device_phone_number", value).apply()
        }
}
