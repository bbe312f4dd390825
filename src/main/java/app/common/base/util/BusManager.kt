package app.common.base.util

import android.os.Bundle
import com.dortabex.cashier.utils.BroadcastHelper

/**
 * In-app events, carried as the app's broadcasts: listeners register the event name with
 * BroadcastHelper.registerReceiver. A Bundle payload travels with the event.
 */
object BusManager {
    fun post(event: String, data: Any?) {
        BroadcastHelper.sendBroadcast2(event, data as? Bundle)
    }
}
