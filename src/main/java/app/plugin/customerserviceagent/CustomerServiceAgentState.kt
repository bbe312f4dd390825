/*
 * Caches two display texts for the customer-service QR plugin: whether the active shop's album has
 * a wx_qr image, and how many times it was distributed. fetchStatus refreshes only when the active
 * shop id changed or ten minutes have passed since the last object response. It calls completion
 * only after its request answers.
 */
package app.plugin.customerserviceagent

import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONObject
import java.util.Date

object CustomerServiceAgentState {
    private var lastSid = 0
    private var lastFetchTime = 0L
        private set
    var statusText = ""
        private set
    var timesText = ""

    fun fetchStatus(completion: () -> Unit) {
        // lastFetchTime advances only on an object response. An error or a non-object reply
        // therefore leaves it stale, and the next call requests again.
        if (lastSid != ShopRepository.activeShop!!.sid || Date().time - lastFetchTime >= 600000) {
            statusText = "未设置"
            // statusText is worked out locally from the album rows before the request. It becomes
            // "已设置" only if some row keyed wx_qr has a non-empty img.
            ShopRepository.activeShop?.toAlbum()?.buildRows()?.firstOrNull { it.key == "wx_qr" && it.img != "" }?.img?.let {
                statusText = "已设置"
            }
            timesText = "获取中"
            // lastSid is set before the answer arrives, so a failed request still marks the shop
            // as seen. After that, only the time check triggers a retry.
            lastSid = ShopRepository.activeShop!!.sid
            ApiClient.get("analysis/status/customer_service_agent", mapOf("sid" to ShopRepository.activeShop!!.sid.toString())) { err, _, data ->
                LogUtils.d(err, data)
                if (err == 0) {
                    if (data is JSONObject) {
                        lastFetchTime = Date().time
                        timesText = data.optInt("times").toString() + "次"
                    } else {
                        timesText = "0次"
                    }
                    completion()
                } else {
                    timesText = "获取失败"
                    completion()
                }
            }
        }
    }
}
