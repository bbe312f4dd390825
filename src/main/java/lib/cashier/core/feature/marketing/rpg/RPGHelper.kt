package lib.cashier.core.feature.marketing.rpg

import android.app.Activity
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.utils.DialogUtils
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import lib.cashier.core.util.NotificationCenter
import org.json.JSONObject
import rd.ApiJson
import rd.ApiRequest
import session.AppSession
import java.util.Date

/**
 * The shop's profit-share campaign (分润活动), or its thousand-people group variant (分润千人团,
 * qrt): which of the set-up steps the shop has reached, and once it runs, since when.
 */
@Serializable
class RPGRecord(
    val id: Int = 0,
    val qrt: Boolean = false,
    @SerialName("step") val step: Int = 0,
    @Serializable(with = DateSerializer::class) @SerialName("begin_at") val beginAt: Date? = null,
    val content: String = ""
) {
    class Info(private val content: String) {
        fun content() = content
    }

    /** The start of a running campaign; null while it is being set up. */
    fun date(): Date? = beginAt
    fun currentStep(): Int = step
    fun info() = Info(content)
}

object RPGHelper {
    private var record: RPGRecord? = null

    fun current(): RPGRecord? = record

    /**
     * Loads the campaign; done gets index 0 when it loaded (current() then holds it), 1 with the
     * message when it failed (the message is shown in host).
     */
    fun load(host: Activity, qrt: Boolean, done: (Int, String?) -> Unit) {
        ApiRequest("marketing/rpg").param("sid", AppSession.current().shop.id.toString()).param("qrt", qrt.toString()).send { body ->
            val loaded = body?.let { runCatching { ApiJson.decode(RPGRecord.serializer(), it) }.getOrNull() }
            if (loaded == null) {
                done(1, "加载失败")
                return@send
            }
            record = loaded
            done(0, null)
        }
    }

    /** Marks a set-up step done (the last one starts the campaign), then tells the screens. */
    fun finishStep(host: Activity, step: Int) {
        val r = record ?: return
        val body = JSONObject().put("sid", AppSession.current().shop.id).put("qrt", r.qrt).put("step", step + 1)
        ApiRequest("marketing/rpg").put(body.toString()) { ok ->
            if (ok != null) NotificationCenter.post("RPGHelperStepDidChange")
            else DialogUtils.showToast(host, "保存失败")
        }
    }
}
