package com.dortabex.cashier.utils

import org.json.JSONObject

/**
 * Values the server hands the app with the device registration (PUT device, kept in
 * AccountPrefs.cache by BootActivity).
 */
object DefaultValues {
    /**
     * The update offer {version, apk, info} that UpdateChecker.checkUpdate reads; without a
     * "version" no update runs.
     */
    fun updateUrl(): JSONObject = AccountPrefs.cache.optJSONObject("update") ?: AccountPrefs.cache
}
