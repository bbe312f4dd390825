/*
 * A singleton holds member reservations and promo ads, loaded from server JSON and turned into
 * list rows. parse and parseAds each clear their own list and rebuild it from a JSON array.
 * buildLinks reads whatever those calls last stored, so they must run first for the rows to be
 * current.
 */
package com.dortabex.cashier.app.shop.model

import com.fenbenor.data.UserSync
import com.fenbenor.extension.forEach
import com.fenbenor.extension.fmt
import com.fenbenor.extension.toCustomTime
import com.dortabex.cashier.application.CApp
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object Reservation {

    /**
     * date and hour are display strings preformatted from reserveAt; buildLinks groups rows by
     * date.
     */
    data class Item(val rid: Int, val uid: Int, val reserveAt: Date, val date: String, val hour: String, val member: UserSync.User)
    private val itemList: MutableList<Item> = mutableListOf()
    /**
     * Returns the same list object typed as read-only, so callers see each parse without a copy.
     */
    val items: List<Item> get() = itemList

    data class Ad(val key: String, val icon: String, val title: String, val desc: String, val url: String) {
        fun toLink(): Link<Any> {
            val link = Link<Any>(icon, title, desc)
            link.icon = 3
            // The row carries its Ad as tag, so a tap can recover the ad behind it.
            link.tag = this
            return link
        }
    }
    private val adList: MutableList<Ad> = mutableListOf()
    val ads: List<Ad> get() = adList

    /**
     * Each new date adds a header row before its member rows. For example, items dated A, A, B
     * give header A, two rows, header B, one row. Because parse sorts by time, equal dates sit
     * together.
     */
    fun buildLinks(): List<Link<Any>> {
        val list = mutableListOf<Link<Any>>()
        val dateList = mutableListOf<String>()
        if (!items.isEmpty()) {
            for (i in items) {
                // one header row per distinct date
                if (!dateList.contains(i.date)) {
                    list += Link<Any>(0, i.date, "", i.member)
                    dateList += i.date
                }
                list += Link<Any>(2, i.member.phoneNumber, "${i.member.realName}-${i.hour}", i.member)
            }
        } else {
            // With no reservations, a single placeholder row stands in, with 0 as its last
            // argument.
            list += Link<Any>(4,"暂无来自会员的预约", "", 0)
        }
        if (!ads.isEmpty()) {
            // The ads follow a header row with 1 as its last argument, and only when there are
            // ads.
            list += Link<Any>(0, "其它：", "", 1)
            list += ads.map { it.toLink() }
        }
        return list
    }

    /**
     * A null array leaves the list empty and non-object entries are skipped; missing fields become
     * empty strings through optString.
     */
    fun parseAds(rows: JSONArray?) {
        adList.clear()
        rows?.forEach { row ->
            if (row is JSONObject) {
                adList += Ad(
                    row.optString("key"),
                    row.optString("icon"),
                    row.optString("title"),
                    row.optString("desc"),
                    row.optString("url")
                )
            }
        }
    }

    /**
     * A row is dropped when reserve_at fails to parse or the uid has no user in the local
     * database, which is queried once per row.
     */
    fun parse(rows: JSONArray?) {
        itemList.clear()
        rows?.forEach { row ->
            if (row is JSONObject) {
                val reserveAt = row.optString("reserve_at").toCustomTime("yyyy-MM-dd'T'HH:mm:sszzz")
                val user = CApp.database.userDao().get(row.optInt("uid"))
                if (reserveAt != null && user != null) {
                    itemList += Item(
                        row.optInt("rid"),
                        row.optInt("uid"),
                        reserveAt,
                        reserveAt.fmt("M月d日的预约："),
                        reserveAt.fmt("a h点"),
                        user
                    )
                }
            }
        }
        if (itemList.size > 1) {
            // Sorting ascending by reserveAt makes same-day items adjacent, which keeps buildLinks
            // to one header per date.
            itemList.sortBy { it.reserveAt }
        }
    }
}
