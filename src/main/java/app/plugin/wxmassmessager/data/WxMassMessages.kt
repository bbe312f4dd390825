/*
 * Keeps an in-memory list of the active shop's bulk WeChat messages and exchanges them with the
 * wxMassMsg endpoint. fetchMessages issues a GET, clears the cache on success, refills it by
 * passing each array element to ParseMessage, then runs its callback. getMessages exposes that
 * cache for display. sendText posts a new text message and reports only whether the server code
 * was 0. The list is process-wide shared state, so readers see whatever the last successful fetch
 * left.
 */
package app.plugin.wxmassmessager.data

import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.forEach
import com.fenbenor.extension.toDate as toIsoDate
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object WxMassMessages {
    /**
     * 群发消息数据模型
     */
    data class WxMassMessage(
        val msgId: String,
        val content: String,
        val msgType: String,
        val totalCount: Int,
        val sendCount: Int,
        val sendAt: Date
    )

    // 全局消息列表
    private val messages = mutableListOf<WxMassMessage>()

    /**
     * Returns the cached list object itself, so callers holding it see later fetches refill it.
     */
    fun getMessages(): List<WxMassMessage> = messages

    /**
     * 从服务器获取群发消息列表
     */
    fun fetchMessages(completion: () -> Unit) {
        val sid = ShopRepository.activeShop?.sid.toString()

        ApiClient.instance.get("wxMassMsg", mapOf("sid" to sid)) { code, _, data ->
            if (code != 0) {
                completion()
                return@get
            }
            // 清空列表
            messages.clear()

            // A successful response whose data is not an array leaves the list empty after the
            // clear above.
            if (data is JSONArray) {
                data.forEach(ParseMessage)
            }
            // completion 回调
            completion()
        }
    }

    // 解析消息
    private object ParseMessage : (Any) -> Unit {
        /**
         * Called once per array element; elements that are not JSON objects add nothing.
         */
        override fun invoke(json: Any) {
            addMessage(json)
        }

        /**
         * 添加单条消息
         */
        private fun addMessage(data: Any) {
            LogUtils.d(data)
            if (data is JSONObject) {
                // Missing fields fall back to empty text or 0 through optString and optInt, and a
                // missing or unparseable create_at makes sendAt the current time.
                messages.add(WxMassMessage(
                    msgId = data.optString("msg_id"),
                    content = data.optString("content"),
                    msgType = data.optString("msg_type"),
                    totalCount = data.optInt("total_count"),
                    sendCount = data.optInt("send_count"),
                    sendAt = data.optString("create_at").toIsoDate() ?: Date()
                ))

                LogUtils.d(data.optString("create_at").toIsoDate())
            }
        }
    }

    /**
     * 发送文本消息
     */
    fun sendText(msg: String, completion: (Boolean) -> Unit) {
        val data = JSONObject()
        data.put("sid", ShopRepository.activeShop?.sid)

        data.put("msg_type", "text")
        data.put("content", msg)
        // Only success or failure reaches the caller; the server's message and response body are
        // not passed on.
        ApiClient.instance.post("wxMassMsg", data) { code, msg, json ->
            completion(code==0)
        }
    }
}
