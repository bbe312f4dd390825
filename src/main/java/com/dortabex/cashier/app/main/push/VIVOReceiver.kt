/*
 * Handles vivo push callbacks; a notification click is reported to PushDispatcher as a push
 * arrival.
 */
package com.dortabex.cashier.app.main.push

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import util.PushDispatcher

class VIVOReceiver : OpenClientPushMessageReceiver() {

    /**
     * Unlike the other receivers, the superclass method is not called here.
     */
    override fun onNotificationMessageClicked(context: Context?, msg: UPSNotificationMessage?) {
        PushDispatcher.onPushArrived()
    }

    override fun onReceiveRegId(context: Context?, token: String?) {
    }
}
