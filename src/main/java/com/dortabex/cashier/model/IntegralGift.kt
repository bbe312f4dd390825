/*
 * Holds a store's gift that can be redeemed for points. check validates its fields, and toString
 * rebuilds imgs from list before encoding the whole object through ApiJson.
 */
package com.dortabex.cashier.model

import kotlinx.serialization.Serializable
import org.json.JSONArray
import rd.ApiJson

/**
 * 积分商品
 *
 */
@Serializable
class IntegralGift {
    var ifid: Int = 0     //索引号
    var sid: Int = 0      //门店编号
    var title: String = "" //商品名称
    var integral: Int = 0 //兑换积分
    var img: String = ""  //商品图片
    var imgs: String = "[]"  //图片列表的 JSON
    /**
     * Starts with three blank slots; blanks are dropped when imgs is rebuilt.
     */
    var list: MutableList<String> = mutableListOf("", "", "") //商品图片列表

    /**
     * Throws on the first failing rule: sid must be positive, title must have at least two
     * characters, and integral must be positive.
     */
    @Throws(Exception::class)
    fun check() {
        if (sid <= 0) throw Exception("门店ID异常")
        if (title.length < 2) throw Exception("礼品名不合理")
        if (integral <= 0) throw Exception("积分价值不合理")
    }

    override fun toString(): String {
        val imgsLists = JSONArray()
        list
            .filter { it != "" } //如果图片为空，忽略
            .forEach {
                imgsLists.put(it)
            }
        // Overwrites imgs as a side effect, so list ["a","","b"] yields imgs ["a","b"] in the
        // output.
        imgs = imgsLists.toString()
        return ApiJson.Codec.encode(serializer(), this)
    }

}
