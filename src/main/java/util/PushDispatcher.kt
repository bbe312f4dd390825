package util

import com.blankj.utilcode.util.AppUtils
import com.dortabex.cashier.utils.NotificationHelper

/** What the push receivers of the other version hand on: the app's own message fetch and reports. */
object PushDispatcher {
    /** A push arrived: fetch the app's new messages. */
    fun onPushArrived() = NotificationHelper.fetchAppMessages()

    /** A new push token: reported with the device, as the Xiaomi registration id is. */
    fun uploadToken(token: String) = Thread(NotificationHelper.DeviceReportTask(if (AppUtils.isAppDebug()) "t" else "f", token)).start()

    /** The user opened the message: report it read. */
    fun markRead(msgId: String) = NotificationHelper.reportMessageRead(msgId) {}
}
