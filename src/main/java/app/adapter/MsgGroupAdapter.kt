/*
 * Lists message categories with their record counts. Construction starts a server request for the
 * category types. When a valid response arrives, parseTypes fills groupsByKey, and rebuildGroups
 * groups the locally stored sync records by type into rows and refreshes the list. rebuildGroups
 * can be called again later to recount. getCount also toggles an empty-state tip in the hosting
 * activity, and tapping a row opens MsgsActivity for that category's key.
 */
package app.adapter

import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.main.activity.MsgsActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.SyncRecord
import com.fenbenor.extension.loadImg
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import java.util.Date

class MsgGroupAdapter(private val activity: AppCompatActivity) : BaseAdapter() {
    private data class MsgGroup(
        val icon: String,
        val key: String,
        val name: String,
        var desc: String = "",
        var total: Int = 0,
        var newMsg: Int = 0)

    init {
        ApiClient.instance.get("msg/types", null, complete = { code, _, data ->
            if (code == 0 && data is JSONArray) {
                parseTypes(data)
            }
        })
    }

    private val groupsByKey = mutableMapOf<String, MsgGroup>()
    private val groups = mutableListOf<MsgGroup>()
    private val messagesByKey = mutableMapOf<String, MutableList<SyncRecord>>()

    private fun parseTypes(array: JSONArray) {
        // Clearing drops types from an earlier response. Both type and key read the "key" field,
        // so the map key equals the group's key, and a duplicate key keeps the last object.
        groupsByKey.clear()
        (0 until array.length()).forEach { i ->
            val obj = array.getJSONObject(i)
            val type = obj.optString("key")
            val icon = obj.optString("icon")
            val key = obj.optString("key")
            val name = obj.optString("name")
            groupsByKey[type] = MsgGroup(icon, key, name)
        }
        rebuildGroups()
    }

    fun rebuildGroups() {
        // Records come from the DAO query with the current time, and a null result is treated as
        // no records.
        val all = CApp.database.syncRecordDao().findUpdatedSince(Date()) ?: listOf()
        val counts = mutableMapOf<String, Int>()
        val newCounts = mutableMapOf<String, Int>()
        val desc = mutableMapOf<String, String>()
        all.forEach {
            // For records of types [a, a, b] where only the second a is unsynced, counts becomes
            // {a=2, b=1} and newCounts becomes {a=1}.
            counts[it.type] = (counts[it.type] ?: 0) + 1
            if (!it.synced) newCounts[it.type] = (newCounts[it.type] ?: 0) + 1
            // The description is taken from the first record of each category, in the order the DAO
            // returns them.
            if (desc[it.type] == null) desc[it.type] = it.description
            if (messagesByKey[it.type] == null) messagesByKey[it.type] = mutableListOf()
            messagesByKey[it.type]?.add(it)
        }
        groups.clear()
        // Only categories with a known type become groups; records of unknown categories are
        // counted, then dropped. The order follows each category's first appearance in the records.
        counts.forEach { (k, v) ->
            groupsByKey[k]?.let {
                // The MsgGroup objects stored in groupsByKey are updated in place, so they carry
                // the latest counts. A type with no unsynced records gets 0 and therefore no
                // badge.
                it.total = v
                it.newMsg = newCounts[k] ?: 0
                it.desc = desc[k] ?: ""
                groups.add(it)
            }
        }
        notifyDataSetChanged()
    }


    override fun getCount(): Int {
        // The list calls getCount on each refresh, so it is also where the tip is shown when there
        // are no groups and hidden otherwise. The activity's layout must contain msg_box_tip.
        if (groups.size == 0) {
            activity.findViewById<TextView>(R.id.msg_box_tip).visibility = View.VISIBLE
        } else {
            activity.findViewById<TextView>(R.id.msg_box_tip).visibility = View.GONE
        }
        return groups.size
    }

    override fun getItem(p0: Int): Any {
        return p0
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    override fun getView(i: Int, convertView: View?, group: ViewGroup?): View {
        val g = groups[i]
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_sub_title_link, group, false)
        val icon = view.findViewById<ImageView>(R.id.cell_sub_link_icon)
        icon.loadImg(activity, g.icon, R.mipmap.ic_launcher_icon_round)
        view.findViewById<TextView>(R.id.cell_sub_link_title).text = g.name
        view.findViewById<TextView>(R.id.cell_sub_link_detail).text = g.desc
        val bg = view.findViewById<TextView>(R.id.cell_sub_title_badge)
        // The badge shows only for a positive unread count and is hidden otherwise, so a recycled
        // view does not keep an earlier row's number.
        if (g.newMsg > 0) {
            bg.text = g.newMsg.toString()
            bg.visibility = View.VISIBLE
        } else {
            bg.visibility = View.GONE
        }
        val arrow = view.findViewById<ImageView>(R.id.cell_sub_link_swipe)
        arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
        arrow.layoutParams.width = SizeUtils.dp2px(25f)
        // The listener captures this row's group, so the opened screen receives its key under the
        // "key" extra, with a scene transition from this activity.
        view.setOnClickListener({
            activity.startActivity(Intent(activity, MsgsActivity::class.java).putExtra("key", g.key),
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
        })
        return view
    }

}
