/*
 * Mirrors a shop's commodities from the server into the local table and exposes them to screens
 * under several alias names. sync builds the at parameter from the newest local commodity's
 * updateAt, requests sync/commodities, and reports to completion how many rows were applied. Each
 * element is removed by snid when delete_at is set, or otherwise inserted or updated after a
 * get(snid) lookup. One exception stops the remaining rows.
 */
package com.fenbenor.data

import com.dortabex.cashier.data.CommodityData

import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

object CommoditySync: Syncable {
    /**
     * 商品
     */
    class Commodity : CommodityData.CardRecord(), Serializable {
        /**
         * Holds the commodity's own id, taken from JSON snid, while the JSON field sid goes to
         * shopSid.
         */
        var sid: Int = 0                    //商品ID
        var commodity: String = ""        //商品名字
        /**
         * Starts at 10 only on a fresh object; upsertCommodity always overwrites it with
         * unit_price, or 0 when that is missing.
         */
        override var price: BigDecimal = BigDecimal(10)
        var frequency: Int = 0
        var shopSid: Int = 0           //店铺编号
        var sellTypeId: Int = 0              //售卖方式
        var volume : Int = 0
        var discount : BigDecimal? = BigDecimal.ZERO
        var updateAt : Date = Date()         //产品最后更新时间
        override var months: Int = 0
        /**
         * The "[]" default holds only for objects never synced; upsertCommodity stores
         * optString("dc_pay_range"), which is an empty string when the key is missing.
         */
        var dcPayRange: String = "[]"
        var nk: String = ""

        // Names the screens read for the fields above.
        var snid: Int
            get() = sid
            set(value) { sid = value }
        override var name: String
            get() = commodity
            set(value) { commodity = value }
        var unitPrice: BigDecimal
            get() = price
            set(value) { price = value }
        val unit_price: BigDecimal get() = price
        /**
         * Every one of these type-like views returns sellTypeId, and times and count return
         * frequency.
         */
        override val type: Int get() = sellTypeId
        val kind: Int get() = sellTypeId
        val cate: Int get() = sellTypeId
        val sellType: Int get() = sellTypeId
        fun modelId() = sellTypeId
        override val times: Int get() = frequency
        val count: Int get() = frequency
        val title: String get() = commodity
        val indexKey: String get() = nk
        val indexField: String get() = nk
    }

    abstract class CommodityDao {
        abstract fun insert(commodity: Commodity)

        abstract fun update(commodity: Commodity)

        abstract fun delete(commodity: Commodity)

        /**
         * A shop's commodities of one sell type whose name contains keyword, best sellers first.
         */
        abstract fun findBySidSellTypeAndName(shopSid: Int, sellTypeId: Int, keyword: String): List<Commodity>

        abstract operator fun get(id: Int): Commodity?

        /**
         * A shop's stored-value commodities (sell types 3, 12, 13, 15), best sellers first.
         */
        abstract fun listBySid(sid: Int): List<Commodity>

        /**
         * sync takes the at value from this row's updateAt.
         */
        abstract fun findLatestBySid(sid: Int): Commodity?

        // Names the screens use for the queries above.
        fun findCommodities(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun query(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun queryByShop(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun queryByCategory(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun listBySidAndType(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun search(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun loadItems(shopSid: Int, sellTypeId: Int, keyword: String) = findBySidSellTypeAndName(shopSid, sellTypeId, keyword)
        fun listByShop(sid: Int) = listBySid(sid)
        fun findByShop(sid: Int) = listBySid(sid)
    }

    fun fetchCommodities(sid: Int, completion: (rc: Int, msg: String, cnt: Int) -> Unit) = sync(sid, completion)

    override fun sync(sid: Int, completion: (rc: Int, msg: String, cnt: Int) -> Unit) {
        val latest = CApp.database.commodityDao().findLatestBySid(sid)
        // One second past the epoch when the shop has no local commodity; otherwise it becomes the
        // latest commodity's updateAt.
        var at = Date(1000)
        latest?.let {
            at = latest.updateAt
        }
        ApiClient.instance.request(HttpMethod.GET, "sync/commodities", JSONObject(mapOf("at" to at.toTimestamp(), "sid" to sid.toString())), { rc, msg, json ->
            if (rc == 0 && json is JSONArray) {
                // Unlike the bill syncs, this reports rows actually applied, which is fewer than
                // the array length after a failure.
                completion(rc, msg, saveCommodities(json))
            } else {
                completion(rc, msg, 0)
            }
        })
    }

    /** The number of rows applied before any failure. */
    private fun saveCommodities(jsonArray: JSONArray): Int {
        var saved = 0
        // A single try around the loop: if row 3 of 5 throws, two rows stay written, rows 4 and 5
        // are skipped, and 2 is returned.
        try {
            val commodityDao = CApp.database.commodityDao()
            (0 until jsonArray.length()).forEach { i ->
                val commodityJson = jsonArray.getJSONObject(i)
                if (commodityJson.optString("delete_at", "null") != "null") {
                    // optInt gives 0 for a missing snid, and removeCommodity ignores ids of 0 or
                    // less, so such a row is counted but changes nothing.
                    removeCommodity(commodityDao, commodityJson.optInt("snid"))
                } else {
                    upsertCommodity(commodityDao, commodityJson)
                }
                // Also counts removals that found no local row.
                saved++
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return saved
    }


    private fun removeCommodity(commodityDao: CommodityDao, snid: Int) {
        // Ids of 0 or less are skipped without a lookup.
        if (snid > 0) {
            commodityDao.get(snid)?.let {
                val con = CApp.database.commodityDao()
                con.delete(it)
            }
        }
    }

    private fun upsertCommodity(commodityDao: CommodityDao, commodityJson: JSONObject) {
        // Unlike the removal path, this uses getInt, so a missing snid throws and ends the batch.
        var commodity = commodityDao.get(commodityJson.getInt("snid"))
        var isCreate = false
        if (commodity == null) {
            commodity = Commodity()
            isCreate = true
        }
        commodity.sid = commodityJson.getInt("snid")
        commodity.shopSid = commodityJson.getInt("sid")
        commodity.frequency = commodityJson.getInt("frequency")
        commodity.sellTypeId = commodityJson.getInt("sell_type_id")
        // These getInt reads are required; any missing field throws before the DAO is touched.
        commodity.volume = commodityJson.getInt("volume")
        // A missing or null amount reads as 0; the DAO binds both as doubles, so neither may be null.
        commodity.price = BigDecimal(commodityJson.optDouble("unit_price", 0.0).toString())
        commodity.discount = BigDecimal(commodityJson.optDouble("discount", 0.0).toString())
        // optString stores an empty name when commodity is missing.
        commodity.commodity = commodityJson.optString("commodity")
        // When toIsoDate gives null, the current time is stored, and it can become the next sync's
        // at.
        commodity.updateAt = commodityJson.optString("update_at").toIsoDate() ?: Date()
        // A missing months value stores 0.
        commodity.months = commodityJson.optInt("months", 0)
        commodity.dcPayRange = commodityJson.optString("dc_pay_range")
        commodity.nk = commodityJson.optString("nk")
        if (isCreate) {
            commodityDao.insert(commodity)
        } else {
            commodityDao.update(commodity)
        }
    }
}
