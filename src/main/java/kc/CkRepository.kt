package kc

import org.json.JSONArray
import org.json.JSONObject
import rd.ApiRequest
import session.AppSession

/**
 * The shop's 卡拓全城 (city-wide card) campaign on the server (marketing/jkjck): its title, the
 * service items the card offers, the card's look, its album and, once made, its merchant.
 */
object CkRepository {
    class Settings(json: JSONObject) {
        val titleColor: String = json.optString("title_color", "#333333")
        val backgroundColor: String = json.optString("background_color", "#FFFFFF")
        val textColor: String = json.optString("text_color", "#999999")
        val backgroundUrl: String = json.optString("background_url")
        val borderColor: String = json.optString("border_color", "#DDDDDD")
    }

    class Ck(json: JSONObject) {
        val title: String = json.optString("title")
        /** The campaign's merchant once it is made, null before. */
        val merchant: String? = json.optString("merchant").takeIf { it.isNotEmpty() && it != "null" }
        val items: List<String> = json.optJSONArray("items").strings()
        val album: List<String> = json.optJSONArray("album").strings()
        val settings = Settings(json.optJSONObject("settings") ?: JSONObject())
        /** The code of its preview page. */
        val code: String = json.optString("code")
    }

    private fun JSONArray?.strings(): List<String> = if (this == null) listOf() else (0 until length()).map { optString(it) }

    private var current: Ck? = null

    fun current(): Ck? = current

    /** Loads the campaign; done tells whether it came. */
    fun refresh(done: (Boolean) -> Unit) {
        ApiRequest("marketing/jkjck").param("sid", AppSession.current().shop.id.toString()).send { keep(it, done) }
    }

    private fun keep(body: String?, done: (Boolean) -> Unit) {
        val ck = body?.let { runCatching { Ck(JSONObject(it)) }.getOrNull() }
        if (ck != null) current = ck
        done(ck != null)
    }

    /** Changes the base info (title, items) or album; done tells whether the server kept it. */
    fun update(title: String? = null, items: List<String>? = null, album: List<String>? = null, done: (Boolean) -> Unit) {
        val body = JSONObject().put("sid", AppSession.current().shop.id)
        title?.let { body.put("title", it) }
        items?.let { body.put("items", JSONArray(it)) }
        album?.let { body.put("album", JSONArray(it)) }
        ApiRequest("marketing/jkjck").put(body.toString()) { keep(it, done) }
    }

    /** Makes the campaign from what the steps set: it then has its merchant. */
    fun create(done: (Boolean) -> Unit) {
        ApiRequest("marketing/jkjck/merchant").post(JSONObject().put("sid", AppSession.current().shop.id).toString()) { keep(it, done) }
    }
}
