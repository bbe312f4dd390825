package app.shop.link

import android.app.ActivityOptions
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import org.json.JSONArray

/**
 * Empty until loadCardRecords gets a successful array response. Each row runs its Link's action
 * when tapped.
 */
class LinkAdapter(private val activity: AppCompatActivity) : BaseAdapter() {
    private val links: MutableList<Link<Any>> = mutableListOf()

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return links.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val link = links[position]
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_link, parent, false)
        val icon = view.findViewById<ImageView>(R.id.cell_link_icon)
        // Throws if a Link has no icon. buildLinks always sets one.
        icon.setImageResource(link.icon!!)
        val title = view.findViewById<TextView>(R.id.cell_link_title)
        title.text = link.title
        val detail = view.findViewById<TextView>(R.id.cell_link_detail)
        detail.text = link.detail
        // Replaced on every bind, so a recycled view runs the action of the row it now shows.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (link.action != null) {
                    link.action!!.invoke()
                }
            }
        })
        return view
    }


    /**
     * Code 0 with non-array data shows a format error. Any other code shows the server message. In
     * both cases the rows stay as they were.
     */
    fun loadCardRecords(mpid: Int) {
        val hud = KProgressHUD(activity)
        hud.show()
        ApiClient.get("analysis/card/records", mapOf("mpid" to mpid.toString())) { code, msg, data ->
            hud.dismiss()
            if (code == 0) {
                if (data is JSONArray) {
                    buildLinks(data)
                } else {
                    DialogUtils.showAlert(activity, "数据格式错误")
                }
            } else {
                DialogUtils.showAlert(activity, msg)
            }
        }
    }

    /**
     * Replaces all rows. An empty array leaves an empty list, because 0..-1 is an empty range.
     */
    private fun buildLinks(data: JSONArray) {
        links.clear()
        for (i in 0..data.length() - 1) {
            val item = data.optJSONObject(i)
            // The title falls back to "" when sell_type_id is missing (read as 0) or not matched
            // by ShopCate.
            links.add(Link(R.mipmap.ticket, ShopCate.fromValue(item.optInt("sell_type_id", 0))?.displayName
                    ?: "", item.optString("desc")) {
                // The uuid is read at tap time from the captured item. If it is missing, "" is
                // passed as the tid.
                val uuid = item.optString("uuid")
                this.openTicket(uuid)
            })
        }
        notifyDataSetChanged()
    }

    private fun openTicket(tid: String) {
        activity.startActivity(Intent(activity, TicketActivity::class.java).putExtra("tid", tid), ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
    }
}
