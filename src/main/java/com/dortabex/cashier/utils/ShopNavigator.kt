/*
 * Opens shopping links and loads the category and item lists shown with them. openUrl chooses the
 * Taobao app or BrowserActivity depending on whether that app is installed. loadCategories, and
 * then loadItems for a chosen Category, call ApiClient GET endpoints and turn a JSON array reply
 * into read-only lists. completion is called even when the list is empty. Item.saveClick combines
 * the item with the device id and active shop into an EcClickEntry for recording.
 */
package com.dortabex.cashier.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.fenbenor.data.EcClickLogger.EcClickEntry
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.forEachJson
import com.fenbenor.extension.toDate
import com.dortabex.cashier.app.web.activity.BrowserActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

object ShopNavigator {
    // Opens the link in the Taobao app when it is installed, otherwise in the in-app browser.
    fun openUrl(url:String) {
        // Launches from whichever activity is currently on top.
        val activity: Activity = com.blankj.utilcode.util.ActivityUtils.getTopActivity()
        if (com.blankj.utilcode.util.AppUtils.isAppInstalled("com.taobao.taobao")) {
            val baseUrl =
                url.replace("https://", "taobao://").replace("http://", "taobao://")
            val uri = Uri.parse(baseUrl)
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            activity.startActivity(intent)
        } else {
            // The browser receives the unmodified url under the "url" extra and opens with a
            // scene-transition animation.
            activity.startActivity(
                Intent(
                    activity,
                    BrowserActivity::class.java
                ).putExtra("url", url),
                android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle()
            )
        }
    }

    /**
     * Serializable so it can be carried in an Intent or Bundle.
     */
    data class Category(val categoryId: String, val categoryTitle: String) : Serializable
    data class Item (
        val numIid:Long,
        val title:String,
        val picUrl:String,
        val couponClickUrl:String,
        val couponEndTime:Date,
        val couponInfo:String,
        val couponRemainCount:Int,
        val itemUrl:String,
        val reservePrice:Double,
        val finalPrice:Double,
        var showAt:Date,
        var clickAt:Date
    ){
        /**
         * isJump records whether the Taobao app is installed, independent of the jump argument,
         * which is forwarded to recordClick together with key.
         */
        fun saveClick(key:String,jump: Boolean) {
            val clickEntry = EcClickEntry()
            clickEntry.deviceId = AccountPrefs.instance.deviceId
            clickEntry.sid = ShopRepository.activeShop!!.sid
            clickEntry.isJump = com.blankj.utilcode.util.AppUtils.isAppInstalled("com.taobao.taobao")
            clickEntry.numIid = this.numIid
            clickEntry.title = this.title
            clickEntry.itemUrl = this.itemUrl
            clickEntry.recordClick(key,jump)
        }
    }

    fun loadCategories(completion:(status:Int,msg:String?,data:List<Category>)->Unit) {
        val client = ApiClient.instance
        // With no active shop the ?. call yields null, and toString sends the text "null" as sid.
        val hashMap = mapOf("sid" to (ShopRepository.activeShop?.sid).toString())
        val listener: (Int, String, Any) -> Unit = { status, msg, data ->
            val categories = mutableListOf<Category>()
            if (status==0 && data is JSONArray) {
                data.forEachJson {
                    // Array entries that are not objects are skipped. optString gives "" for
                    // missing id or title.
                    if (it is JSONObject) {
                        val categoryId = it.optString("id")
                        val categoryTitle = it.optString("title")
                        categories.add(Category(categoryId, categoryTitle))
                    }
                }
            }
            completion(status,msg,categories.toList())
        }
        // The listener is invoked by ApiClient once the GET to ec/categories completes.
        client.get("ec/categories",hashMap,listener)
    }

    fun loadItems(category: Category,completion: (status: Int, msg: String?, data: List<Item>) -> Unit) {
        val client = ApiClient.instance;
        var listener = { status: Int, msg: String, data: Any ->
            val list = mutableListOf<Item>();

            if (status==0 && data is JSONArray) {
                data.forEachJson {
                    if (it is JSONObject) {
                        // Missing fields fall back to defaults: optLong gives 0 and optDouble gives
                        // NaN, so prices may be NaN.
                        val numIid = it.optLong("num_iid");
                        val title = it.optString("title");
                        val picUrl = it.optString("pic_url");
                        val couponClickUrl = it.optString("coupon_click_url");
                        // An absent or unparseable end time becomes the current time.
                        val couponEndTime = it.optString("coupon_end_time").toDate() ?: Date();
                        val couponInfo = it.optString("coupon_info");
                        val couponRemainCount = it.optInt("coupon_remain_count");
                        val itemUrl = it.optString("item_url");
                        val reservePrice = it.optDouble("reserve_price");
                        val finalPrice = it.optDouble("final_price");
                        // showAt and clickAt both start as the creation time. Being var, they can
                        // be updated later.
                        list.add(Item(
                            numIid, title, picUrl, couponClickUrl, couponEndTime, couponInfo, couponRemainCount,
                            itemUrl, reservePrice, finalPrice, Date(), Date()
                        ));
                    }
                }
            }
            completion(status,msg,list.toList());
        }
        // Only the category id is sent here, with no sid, unlike loadCategories.
        client.get("ec/items",mapOf("cid" to category.categoryId),listener);
    }
}
