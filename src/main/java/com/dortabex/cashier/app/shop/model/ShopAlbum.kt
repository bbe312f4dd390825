/*
 * A shop's picture album is kept as a JSON object that maps a section key to an object holding a
 * "list" of image strings. It is built from a JSON string, and unparsable text leaves the album
 * empty. buildRows lays the album out as fixed header and image rows for editing, and saveRows
 * rebuilds the whole album from the edited rows. Java serialization carries the JSON as text,
 * because the object field is transient.
 */
package com.dortabex.cashier.app.shop.model

import com.blankj.utilcode.util.LogUtils
import com.fenbenor.extension.forEach
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

class ShopAlbum(setting: String) : Serializable {
    /**
     * JSONObject is not Serializable, so writeObject and readObject carry this field as a string.
     */
    @Transient
    private var album: JSONObject = JSONObject()
    /**
     * Keyed captions, stored as "desc" by saveRows; a LinkedHashMap keeps the insertion order.
     */
    private val tips: LinkedHashMap<String, String> = linkedMapOf(
        "bar" to "门头实景横照",
        "site" to "服务宣传画横照",
        "wx_qr" to "客服微信二维码"
    )

    /**
     * An empty setting skips parsing; invalid JSON is logged and the album stays an empty object.
     */
    init {
        if (setting != "") {
            try {
                album = JSONObject(setting)
            } catch (e: Exception) {
                LogUtils.d(setting)
                e.printStackTrace()
            }
        }
    }

    private fun writeObject(out: ObjectOutputStream) {
        out.defaultWriteObject()
        // The album text is written after the default fields, and readObject must read it back in
        // that same order.
        out.writeObject(album.toString())
    }

    private fun readObject(input: ObjectInputStream) {
        input.defaultReadObject()
        album = JSONObject(input.readObject() as String)
    }

    override fun toString(): String {
        return album.toString()
    }

    // The names other callers read the album under.
    val tipImages @JvmName("tipImageList") get() = getTipImages()
    val hasImages get() = hasAllTipImages()
    val complete get() = hasAllTipImages()
    fun isComplete() = hasAllTipImages()
    /** The door pictures ("bar"). */
    val cover: List<String> get() = (0 until (album.optJSONObject("bar")?.optJSONArray("list")?.length() ?: 0)).map { getImage("bar", it) }

    fun getTip(key: String): String {
        return tips[key] ?: ""
    }

    /**
     * A missing key, a missing list or an index out of range all yield an empty string.
     */
    private fun getImage(key: String, index: Int): String {
        val arr = album.optJSONObject(key)?.optJSONArray("list")
        return arr?.optString(index) ?: ""
    }

    /**
     * The layout is fixed: three header rows (typeId 0) carry captions, and six image slots
     * (typeId 1) take one bar, four site and one wx_qr image. A slot with no stored image gets an
     * empty string, and stored images beyond these slots are not shown.
     */
    fun buildRows(): List<Row> {
        val list = mutableListOf<Row>()
        list += Row(0, "门头实景横照", "")
        list += Row(1, "bar", getImage("bar", 0))
        list += Row(0, "服务宣传画横照", "")
        list += Row(1, "site", getImage("site", 0))
        list += Row(1, "site", getImage("site", 1))
        list += Row(1, "site", getImage("site", 2))
        list += Row(1, "site", getImage("site", 3))
        list += Row(0, "客服微信二维码", "")
        list += Row(1, "wx_qr", getImage("wx_qr", 0))
        return list.toList()
    }

    /**
     * Images from every key are flattened in the object's key iteration order; non-string entries
     * are skipped.
     */
    fun getTipImages(): List<String> {
        val list = mutableListOf<String>()
        album.keys()?.forEach { tip ->
            val arr = album.optJSONObject(tip).optJSONArray("list")
            arr?.forEach {
                if (it is String) {
                    list += it
                }
            }
        }
        return  list.toList()
    }

    /**
     * True only when bar, site and wx_qr each have a non-empty list; any other keys are ignored.
     */
    fun hasAllTipImages(): Boolean {
        if ((album.optJSONObject("bar")?.optJSONArray("list")?.length() ?: 0) <= 0) {
            return false
        }
        if ((album.optJSONObject("site")?.optJSONArray("list")?.length() ?: 0) <= 0) {
            return false
        }
        if ((album.optJSONObject("wx_qr")?.optJSONArray("list")?.length() ?: 0) <= 0) {
            return false
        }
        return true
    }

    /**
     * Header rows and empty slots are dropped. For example, rows bar "a", site "" and site "b"
     * give {"bar":{"desc":…,"list":["a"]},"site":{"desc":…,"list":["b"]}}, with no wx_qr key, so
     * hasAllTipImages then returns false. The old album is replaced, not merged.
     */
    fun saveRows(list: List<Row>) {
        val json = JSONObject()
        // only image rows with a picture are stored, grouped by key
        list.forEach {
            if (it.typeId == 1 && it.img != "") {
                if (!json.has(it.key)) {
                    json.put(it.key, JSONObject().also { obj ->
                        obj.put("desc", getTip(it.key))
                        val li = JSONArray()
                        obj.put("list", li)
                    })
                }
                json.optJSONObject(it.key).optJSONArray("list").put(it.img)
            }
        }
        album = json
    }

    /**
     * img is mutable so an editor can fill a slot in place before saveRows.
     */
    data class Row(val typeId: Int, val key: String, var img: String)
}
