package com.dortabex.cashier.utils

/**
 * The device session the second API client (ApiClient2) and the shop navigator read: the device
 * key is the device id, and the token and user id are the account uuid and phone number kept in
 * AccountPrefs (the first client clears the same two when the server reports a logged-out account).
 */
object Session {
    val deviceId: String get() = AccountPrefs.deviceId

    fun getKey(): String = AccountPrefs.deviceId

    fun setToken(token: String) {
        AccountPrefs.accountUuid = token
    }

    fun setUserId(userId: String) {
        AccountPrefs.devicePhoneNumber = userId
    }
}
