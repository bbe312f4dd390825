package goods

import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toDate
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import java.util.Date

/**
 * The mall's goods data the distributor screen reads: the shop's distributors with what they sold, 50 a page,
 * newest first, paged by the date of the last one shown.
 */
object GoodsRepository {
    class Record(val name: String?, val code: String, val quantity: Int, val amount: Double, val date: Date)

    /** Distributors before date; completion gets null when the request fails. */
    fun loadDistributors(date: Date, completion: (List<Record>?) -> Unit) {
        val sid = ShopRepository.activeShop?.sid ?: 0
        ApiClient.get("mall/distributors", mapOf("sid" to sid.toString(), "at" to date.toTimestamp())) { code, _, data ->
            if (code != 0 || data !is JSONArray) {
                completion(null)
                return@get
            }
            val list = (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map {
                Record(it.optString("name"), it.optString("code"), it.optInt("quantity"), it.optDouble("amount", 0.0),
                    it.optString("create_at").toDate() ?: date)
            }
            completion(list)
        }
    }
}
