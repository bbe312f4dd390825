package zc

import com.dortabex.cashier.extension.DateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import org.json.JSONObject
import java.util.Date

/**
 * The shop's wallet account as the server keeps it (GET fund/account): balance, the daily
 * withdrawal quota, the linked WeChat, enterprise certification, the auto-withdraw bank card, and
 * the newest fund flows.
 */
class FundPage(json: JSONObject) {
    var sid: Int = json.optInt("sid")
    var balance: Double = json.optDouble("balance", 0.0)
    var remaining: Double = json.optDouble("remaining", 0.0)
    var dailyLimit: Double = json.optDouble("daily_limit", 0.0)
    var status: String = json.optString("status")
    var submitted: Boolean = json.optBoolean("submitted")
    var enterpriseName: String = json.optString("enterprise_name")
    var payeeName: String = json.optString("payee_name")
    var cardNumber: String = json.optString("card_number")
    var bankCode: String = json.optString("bank_code")
    var amount: Double = json.optDouble("amount", 0.0)
    var needsEnterpriseAuth: Boolean = json.optBoolean("needs_enterprise_auth")
    var wxOpenId: String = json.optString("wx_open_id")
    var wxId: String = json.optString("wx_id")
    var wxAccount: String = json.optString("wx_account")
    var businessLicense: String = json.optString("business_license")
    var legalFrontIdCard: String = json.optString("legal_front_id_card")
    var legalBackIdCard: String = json.optString("legal_back_id_card")
    private val flows: MutableList<FundFlow> = json.optJSONArray("flows")?.let {
        rd.ApiJson.decode(kotlinx.serialization.builtins.ListSerializer(FundFlow.serializer()), it.toString()).toMutableList()
    } ?: mutableListOf()

    fun flows(): MutableList<FundFlow> = flows
    fun balance(): Double = balance
    fun status(): String = status
    fun payeeName(): String = payeeName
    fun wxId(): String = wxId
    fun wxAccount(): String = wxAccount

    /** The fields the app edits, as the body of PUT fund/account. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("sid", sid)
        put("enterprise_name", enterpriseName)
        put("payee_name", payeeName)
        put("card_number", cardNumber)
        put("bank_code", bankCode)
        put("amount", amount)
        put("business_license", businessLicense)
        put("legal_front_id_card", legalFrontIdCard)
        put("legal_back_id_card", legalBackIdCard)
        put("submitted", submitted)
    }

    /** One movement of the wallet: amount signed (+ in, - out), the balance after it, its tickets. */
    @Serializable
    data class FundFlow(
        @Serializable(DateSerializer::class)
        val time: Date = Date(),
        val title: String = "",
        val amount: Double = 0.0,
        val balance: Double = 0.0,
        val tickets: List<Ticket> = emptyList(),
    ) {
        fun time(): Date = time
        fun title(): String = title
        fun amount(): Double = amount
        fun balance(): Double = balance

        companion object {
            fun parser(): KSerializer<FundFlow> = serializer()
        }
    }

    @Serializable
    data class Ticket(
        val type: String = "",
        val title: String = "",
        val number: String = "",
    )
}
