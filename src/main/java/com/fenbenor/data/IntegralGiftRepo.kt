package com.fenbenor.data

import com.blankj.utilcode.util.LogUtils
import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.toTimestamp
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object IntegralGiftRepo: Syncable {
    val instance get() = this



class GiftItem {
    var giftId = 0

    var shopId = 0

    var title = ""

    var points = 0

    var imageUrl = ""

    var images = ""

    var updateAt = Date()
}

interface GiftDao {
    fun listGifts(sid: Int): List<GiftItem>

    fun insertGift(gift: GiftItem)

    fun updateGift(gift: GiftItem)

    fun deleteGift(gift: GiftItem)

    fun get(id:Int):GiftItem?

    fun findGift(id:Int):GiftItem?
}



    /**
     * Requests gifts changed since the stored updateAt and saves them. completion receives the
     * server code and info plus the number of records received, deletions included. That number is
     * 0 on an error or a non-array reply.
     */
    override fun sync(sid: Int, completion: (code: Int, msg: String, count: Int) -> Unit) = fetchGifts(sid, completion)

    fun fetchGifts(sid:Int, completion: (code:Int, info:String, added:Int)->Unit) {
        val shopData = CApp.database.giftDao.findGift(sid)
        // nothing stored yet: sync from the very beginning
        val lastUpdate = shopData?.updateAt ?: Date(1000)

        val params = JSONObject(
                mapOf("at" to lastUpdate.toTimestamp(),
                        "sid" to sid.toString()))

        ApiClient.instance.request(HttpMethod.GET, "sync/integral_gifts", params) { code, info, json ->
            LogUtils.d(code, info, json)
            if (code != 0 || json !is JSONArray) {
                completion(code, info, 0)
                return@request
            }

            saveGiftList(json)
            completion(code, info, json.length())
        }
    }

    /**
     * Records are applied in order. The first malformed one, such as one missing "title", ends the
     * batch, and records before it stay saved.
     */
    private fun saveGiftList(json: JSONArray) {
        try {
            val dao = CApp.database.giftDao
            val count = json.length()
            for (i in 0 until count) {
                val giftObj = json.getJSONObject(i)
                LogUtils.d(giftObj)

                // a set delete_at marks a gift removed on the server
                if (giftObj.optString("delete_at", "null") != "null") {
                    removeGift(dao, giftObj.optInt("ifid"))
                } else {
                    upsertGift(dao, giftObj)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun removeGift(dao: GiftDao, ifid: Int) {
        LogUtils.d(ifid)
        // A missing "ifid" reads as 0, so the record is ignored.
        if (ifid > 0) {
            val gift = dao.get(ifid)
            if (null != gift) {
                dao.deleteGift(gift)
            }
        }
    }

    private fun upsertGift(dao: GiftDao, giftObj: JSONObject): Unit {
        var new = false
        // getInt throws on a missing "ifid"; saveGiftList catches it.
        var gift = dao.get(giftObj.getInt("ifid"))
        if (gift == null) {
            gift = GiftItem()
            new = true
        }
        gift.giftId = giftObj.getInt("ifid")
        gift.shopId = giftObj.getInt("sid")
        gift.title = giftObj.getString("title")
        gift.points = giftObj.getInt("integral")
        gift.imageUrl = giftObj.getString("img")
        gift.images = giftObj.getString("imgs")
        // A missing or unparsable update_at falls back to the current time.
        gift.updateAt = giftObj.optString("update_at").toIsoDate() ?: Date()

        if (new) {
            dao.insertGift(gift)
        } else {
            dao.updateGift(gift)
        }
    }

}
