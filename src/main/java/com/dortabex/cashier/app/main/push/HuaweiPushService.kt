/*
 * Handles Huawei push callbacks. Each message is logged and reported to PushDispatcher as an
 * arrival, and each new token is logged and forwarded for upload.
 */
package com.dortabex.cashier.app.main.push

import com.blankj.utilcode.util.LogUtils
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import util.PushDispatcher

class HuaweiPushService : HmsMessageService() {

    override fun onMessageReceived(msg: RemoteMessage?) {
        super.onMessageReceived(msg)
        LogUtils.i(msg)
        PushDispatcher.onPushArrived()
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        LogUtils.i(token)

        // Null or blank tokens are never uploaded.
        if (!token.isNullOrBlank()) {
            PushDispatcher.uploadToken(token)
        }
    }
}
