package core.shared.base.data.marketing.profit

import base.common.core.data.marketing.model.RedPackBillHelper.RedPackBill
import com.fenbenor.extension.fmt
import com.dortabex.cashier.extension.formatPrice
import kotlinx.serialization.builtins.ListSerializer
import rd.ApiJson
import rd.ApiRequest

/**
 * The profit-share (分润) records of one red-pack group campaign of a shop (or of its trial run),
 * loaded a page of 20 at a time and grouped by day, newest first.
 */
class ProfitRecords(private val sid: Int, private val rpgId: Int, private val isTrial: Boolean) {
    /** One record: the sale behind it, shown as the customer and the red pack paid for it. */
    class Record(val bill: RedPackBill) : java.io.Serializable {
        class Info(private val title: String, private val detail: String, private val avatar: String) {
            fun title() = title
            fun detail() = detail
            fun avatar() = avatar
        }

        fun info() = Info(bill.customer.name, "分润${formatPrice(bill.redPackAmount)}", bill.customer.avatar)
    }

    private val records = mutableListOf<Record>()
    private var page = 0

    fun titles(): List<String> = records.map { it.bill.time.fmt("yyyy-MM-dd") }.distinct()

    fun groups(): List<List<Record>> = titles().map { day -> records.filter { it.bill.time.fmt("yyyy-MM-dd") == day } }

    /** Loads the next page; done gets true when a full page came back (more may follow). */
    fun load(done: (Boolean) -> Unit) {
        ApiRequest("marketing/profit/records").param("sid", sid.toString()).param("rpg_id", rpgId.toString())
            .param("is_trial", isTrial.toString()).param("page", page.toString()).send { body ->
                val list = body?.let { runCatching { ApiJson.decode(ListSerializer(RedPackBill.serializer()), it) }.getOrNull() }
                if (list != null) {
                    page++
                    records.addAll(list.map { Record(it) })
                }
                done(list != null && list.size == 20)
            }
    }
}
