package fd

import org.json.JSONArray
import org.json.JSONObject

/**
 * The shop's WeChat Pay merchant applyment as the server keeps it: its state (WeChat Pay's
 * applyment states), the reasons of a rejection, the materials it was filed with, and once it is
 * finished the merchant it made (merchant id and name, the highest profit-sharing rate).
 */
class ApplymentState(private val json: JSONObject) {
    /** WeChat Pay's applyment states, as the server names them. */
    enum class ApplymentStatus(private val raw: String) {
        Editing("APPLYMENT_STATE_EDITTING"),
        Auditing("APPLYMENT_STATE_AUDITING"),
        Rejected("APPLYMENT_STATE_REJECTED"),
        ToBeConfirmed("APPLYMENT_STATE_TO_BE_CONFIRMED"),
        ToBeSigned("APPLYMENT_STATE_TO_BE_SIGNED"),
        Finished("APPLYMENT_STATE_FINISHED"),
        Canceled("APPLYMENT_STATE_CANCELED");

        fun value(): String = raw
    }

    class Reason(private val json: JSONObject) {
        fun field(): String = json.optString("field")
        fun message(): String = json.optString("message")
    }

    class Contact(private val json: JSONObject) {
        fun name(): String = json.optString("contact_name")
        fun phone(): String = json.optString("contact_phone")
        fun email(): String = json.optString("contact_email")
    }

    class Detail(private val json: JSONObject) {
        /** The merchant's short name as customers see it, else the name on its licence. */
        fun merchantName(): String = json.optJSONObject("shop")?.optString("short_name").orEmpty()
            .ifBlank { json.optJSONObject("license")?.optString("name").orEmpty() }
        fun contact(): Contact = Contact(json.optJSONObject("shop") ?: JSONObject())
    }

    class Faq(private val json: JSONObject) {
        fun title(): String = json.optString("title")
        fun summary(): String = json.optString("summary")
        fun url(): String = json.optString("url")
    }

    companion object {
        /** The store that loads and keeps the applyment. */
        val ApplymentStore get() = fd.ApplymentStore
    }

    fun status(): String = json.optString("status", ApplymentStatus.Editing.value())
    fun state(): String = status()
    fun reasons(): List<Reason> = objects(json.optJSONArray("reasons")).map { Reason(it) }
    fun detail(): Detail = Detail(json.optJSONObject("form") ?: JSONObject())
    fun faqs(): List<Faq>? = json.optJSONArray("faqs")?.let { objects(it).map { f -> Faq(f) } }

    /** The merchant this shop collects with: null (none), the platform's, or its own once finished. */
    fun merchantId(): String? = if (json.isNull("merchant_id")) null else json.optString("merchant_id").ifEmpty { null }
    /** The highest profit-sharing rate in hundredths of a percent, null until one is set. */
    fun commissionRate(): Number? = if (json.isNull("commission_rate")) null else json.optDouble("commission_rate")
    fun wxPayConfig(): JSONObject? = json.optJSONObject("wx_pay_config")

    /** Files the form's materials with this applyment (the next submit sends them). */
    fun updateForm(form: ApplymentForm) {
        ApplymentStore.currentForm().copyFrom(form)
    }

    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
