package zc

import com.dortabex.cashier.utils.ApiClient
import com.fenbenor.data.ShopRepository
import org.json.JSONObject
import rd.DialogHelper

/**
 * The wallet account of the active shop, loaded from the server and kept while the wallet
 * screens are open; null until loaded.
 */
object FundStore {
    var page: FundPage? = null
    val currentPage get() = page

    fun current(): FundPage? = page
    fun setCurrent(p: FundPage?) {
        page = p
    }

    /** GET fund/account: the account and its newest flows; done gets null (and the error is shown) on failure. */
    fun load(done: (FundPage?) -> Unit) {
        val params = mutableMapOf("sid" to (ShopRepository.activeShop?.sid ?: 0).toString())
        ApiClient.get("fund/account", params) { code, info, data ->
            if (code == 0 && data is JSONObject) {
                page = FundPage(data)
            } else {
                DialogHelper.showError(info)
            }
            done(if (code == 0) page else null)
        }
    }

    fun fetch(done: (FundPage?) -> Unit) = load(done)
    fun loadAccount(done: (FundPage?) -> Unit) = load(done)

    /** PUT fund/account with the page's edited fields; done(true) once stored. */
    fun save(p: FundPage, done: (Boolean) -> Unit = {}) {
        ApiClient.put("fund/account", p.toJson()) { code, info, _ ->
            if (code != 0) DialogHelper.showError(info)
            done(code == 0)
        }
    }

    /** POST fund/account/enterprise: hands in the certification photos for review. */
    fun submit(p: FundPage, done: (Boolean) -> Unit) {
        ApiClient.post("fund/account/enterprise", p.toJson()) { code, info, data ->
            if (code == 0 && data is JSONObject) page = FundPage(data) else DialogHelper.showError(info)
            done(code == 0)
        }
    }
}
