/*
 * Manages the red pack group campaign for the active shop. An RPG holds the expiry, price,
 * commission, items and share text. Its validate method checks those values and, only when all of
 * them pass, rebuilds the share text from the shop's data. toJson and parseRpgJson turn an RPG
 * into and out of the JSON string kept under the server's settings field, which saveRpg sends and
 * fetchOpenLink reads back. refreshStatus fills the shared visitors and members display strings.
 * Every request takes its shop id from the active shop, which must be set.
 */
package app.plugin.redpackgroup

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.forEach as forEachJson
import com.fenbenor.extension.toDate
import com.dortabex.cashier.app.shop.model.ShopBusinessType
import com.dortabex.cashier.utils.ApiClient
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object RedPackGroupManager {
    /**
     * One line of the package: a commodity with its frequency and value; the values are summed
     * into the advertised total.
     */
    data class RPGItem(
        val commodity: String,
        val frequency: Int,
        val value: Double
    ) : Serializable

    data class CopyWriting(var title: String, var desc: String, var img: String)
    data class RPG(
        var expire: Date,
        var amount: Double,
        var commission: Double,
        val items: MutableList<RPGItem>,
        var copyWriting: CopyWriting
    ) {
        /**
         * Sums the item values for the advertised total. For example, items worth 50.0 and 30.0
         * give 80.0 and a count of 2. The title is the desc text with an invitation added around
         * it, and the image is the first tip image of the shop album.
         */
        private fun buildCopyWriting(): CopyWriting {
            val shop = UserManager.activeShop!!
            var value = 0.0
            items.forEach { e -> value += e.value }
            val det = ShopBusinessType.Helper(shop.businessTypes).toString()
            return CopyWriting(
                    "我报名了仅需${amount}元抢购${shop.city}【${shop.shopName}】价值${value}元${det}${items.size}大项目，快来与我一起参加吧！",
                    "仅需${amount}元抢购${shop.city}【${shop.shopName}】价值${value}元${det}${items.size}大项目",
                    shop.toAlbum().getTipImages().first()
            )
        }

        /**
         * Checks run in order, and the first failure shows its toast and returns false. For
         * example, amount 20 with commission 25 passes the 6 to 30 range but fails the check that
         * the commission stays below the price.
         */
        fun validate(): Boolean {
            //检查基础信息是否完善
            val shop = UserManager.activeShop!!
            if (!shop.toAlbum().hasAllTipImages() || shop.coordinate.length < 10 || shop.tel == "") {
                ToastUtils.showShort("请先完善门店信息与画册")
                return false
            }

            //检查活动价格
            if (amount <= 0) {
                ToastUtils.showShort("套餐售价必须设置")
                return false
            }

            if (amount >= 200) {
                ToastUtils.showShort("套餐优惠价不得高于200")
                return false
            }

            //检查红包金额
            if (commission <= 1) {
                ToastUtils.showShort("红包金额必须高于1元")
                return false
            }

            if (commission < 6 || commission > 30) {
                ToastUtils.showShort("红包金额需在6～30元之间")
                return false
            }

            if (commission >= amount) {
                ToastUtils.showShort("红包金额不得高于套餐售价")
                return false
            }

            //检查有效期
            if (expire <= Date()) {
                ToastUtils.showShort("活动有效期无意义")
                return false
            }

            if (items.isEmpty()) {
                ToastUtils.showShort("套餐内容不得为空")
                return false
            }

            // copyWriting is replaced only here, after every check has passed. An RPG that never
            // validated keeps the text it was built or parsed with, and toJson sends that text.
            copyWriting = buildCopyWriting()
            return true
        }
    }

    /**
     * Holds the last requested shop id and the time in milliseconds of the last successful fetch;
     * together they decide whether refreshStatus may skip the request.
     */
    private var lastSid: Int = 0
    private var lastFetchTime: Long = 0
    /**
     * Display strings with a unit suffix, or the loading or failure text; RedPackGroupPlugin reads
     * them directly.
     */
    var visitors = ""
    var members = ""

    /**
     * Starts from a default RPG, so a missing field leaves its default. An exception stops parsing
     * but keeps the fields already set. A missing number comes back from optDouble as NaN.
     */
    private fun parseRpgJson(string: String): RPG {
        val rpg = RPG(Date(), 0.0, 0.0, mutableListOf(), CopyWriting("", "", ""))
        try {
            val json = JSONObject(string)
            LogUtils.d(json.optString("expire"))
            rpg.expire = json.optString("expire").toDate() ?: Date()
            rpg.amount = json.optDouble("amount")
            rpg.commission = json.optDouble("commission")
            json.optJSONArray("items").forEachJson {
                if (it is JSONObject) {
                    rpg.items.add(RPGItem(it.optString("commodity"), it.optInt("frequency"), it.optDouble("value")))
                }
            }
            rpg.copyWriting.title = json.optJSONObject("copy_writing").optString("title")
            rpg.copyWriting.desc = json.optJSONObject("copy_writing").optString("desc")
            rpg.copyWriting.img = json.optJSONObject("copy_writing").optString("img")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rpg
    }

    private fun toJson(rpg: RPG): String {
        val json = JSONObject()
        // Only the day is stored, so the time of day in expire is lost on a round trip through
        // parseRpgJson.
        json.put("expire", SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(rpg.expire))
        json.put("amount", rpg.amount)
        json.put("commission", rpg.commission)
        val jsonItems = JSONArray()
        rpg.items.forEach { e ->
            val item = JSONObject()
            item.put("commodity", e.commodity)
            item.put("frequency", e.frequency)
            item.put("value", e.value)
            jsonItems.put(item)
        }
        json.put("items", jsonItems)
        val copyWriting = JSONObject()
        copyWriting.put("title", rpg.copyWriting.title)
        copyWriting.put("desc", rpg.copyWriting.desc)
        copyWriting.put("img", rpg.copyWriting.img)
        json.put("copy_writing", copyWriting)
        return json.toString()
    }

    fun refreshStatus(completion: () -> Unit) {
        // 同一门店十分钟内不重复获取
        if (lastSid == UserManager.activeShop!!.sid && Date().time - lastFetchTime < 1000 * 60 * 10) {
            return
        }

        visitors = "获取中"
        members = "获取中"

        // The shop id is recorded before the request, but lastFetchTime is set only on success, so
        // after a failed fetch the next call requests again.
        lastSid = UserManager.activeShop!!.sid

        // Completion runs on a non-zero code, and on a zero code only when the payload is an
        // object. A zero code with any other payload leaves the loading text in place and does not
        // call completion.
        ApiClient.instance.get("analysis/status/red_pack_group", mapOf("sid" to UserManager.activeShop!!.sid.toString())) { code, _, payload ->
            if (code == 0) {
                if (payload is JSONObject) {
                    lastFetchTime = Date().time
                    visitors = "${payload.optInt("visitors", 0)}人"
                    members = "${payload.optInt("members", 0)}位"
                    completion()
                }
            } else {
                visitors = "获取失败"
                members = "获取失败"
                completion()
            }
        }
    }

    fun fetchOpenLink(completion: (String, String, RPG) -> Unit) {
        var openId = ""
        var link = "https://www.redpack.example/rpg.html?id="
        ApiClient.instance.get(
                "plugin/red_pack_group",
                mapOf("sid" to UserManager.activeShop!!.sid.toString())
        ) { code, _, payload ->
            var rpg = RPG(Date(), 0.0, 0.0, mutableListOf(), CopyWriting("", "", ""))
            // On failure completion still runs, with an empty id, the base link with no id
            // appended and a default RPG.
            if (code == 0 && payload is JSONObject) {
                rpg = parseRpgJson(payload.optString("settings"))
                openId = payload.optString("rpg_open_id")
                // The share link carries the open id, plus the first buyer's open id as origin.
                link += "${payload.optString("rpg_open_id")}&origin=${payload.optString("first_buy_wx_open_id")}"

            }
            completion(openId, link, rpg)
        }
    }

    fun saveRpg(rpg: RPG, completion: (Int) -> Unit) {
        //构建请求文件
        val request = JSONObject()
        request.put("sid", UserManager.activeShop!!.sid)
        request.put("open_sid", UserManager.activeShop!!.openSid)
        // The settings go as a JSON string nested inside the request object, the same form
        // fetchOpenLink reads back from its settings field.
        request.put("settings", toJson(rpg))
        // A non-zero code shows the server's message; the code is passed to completion either way.
        ApiClient.instance.post("plugin/red_pack_group", request) { code, message, _ ->
            if (code != 0) ToastUtils.showShort(message)
            completion(code)
        }
    }

    fun deleteRpg(completion: (Int) -> Unit) {
        ApiClient.instance.delete("plugin/red_pack_group", mapOf("sid" to UserManager.activeShop!!.sid.toString())) { code, message, _ ->
            if (code != 0) ToastUtils.showShort(message)
            completion(code)
        }
    }
}
