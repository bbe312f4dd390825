/*
 * Fills a list view with the active shop's members that match a search key, one row per member.
 * loadMembers queries the user DAO and turns each member into a Link. Each Link holds either an
 * avatar URL or a sex-based icon, the member's real name, and an arrears or profile label. It then
 * calls notifyDataSetChanged, and getView binds rows from those links. Tapping a row stores a Bill
 * built from that member in ShopRepository, then opens MemberRecordActivity with a scene
 * transition.
 */
package app.shop.menu

import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import app.bluetooth.printer.MemberCardRenderer
import app.buy.bill.Bill
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.getColor
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.CApp

class MemberListAdapter(private val activity: AppCompatActivity) : BaseAdapter() {
    /**
     * Written only by loadMembers and read by getCount and getView, so changes must be followed by
     * notifyDataSetChanged.
     */
    private val links = mutableListOf<Link<Any?>>()
    override fun getCount(): Int {
        return links.size
    }

    /**
     * Returns the position itself rather than the Link at that position.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val link = links[position]
        var view = convertView
        if (view == null) {
            view = activity.layoutInflater.inflate(R.layout.cell_link, parent, false)
        }
        // The listener is set on every bind, so a recycled view triggers the action of the row it
        // now shows.
        view!!.setOnClickListener {
            link.action?.invoke()
        }
        val icon = view.findViewById<ImageView>(R.id.cell_link_icon)
        // A remote image wins over a resource icon, and sex_unkown serves both as the load
        // placeholder and as the fallback for a null icon.
        if (link.img != null) {
            icon.loadCircleImg(activity, link.img!!, R.mipmap.sex_unkown)
        } else {
            icon.setImageResource(link.icon ?: R.mipmap.sex_unkown)
        }
        view.findViewById<TextView>(R.id.cell_link_title).text = link.title
        view.findViewById<TextView>(R.id.cell_link_detail).text = link.detail
        // Only labels built from positive arrears contain this character. Both branches set a
        // colour, so a recycled row never keeps the warning colour.
        if (link.detail?.contains("欠") == true) {
            view.findViewById<TextView>(R.id.cell_link_detail).setTextColor(getColor(R.color.warnColor))
        } else {
            view.findViewById<TextView>(R.id.cell_link_detail).setTextColor(getColor(R.color.muted))
        }
        return view
    }

    fun loadMembers(key: String) {
        links.clear()
        // With no active shop, the query runs against shop id 0.
        val users = CApp.database.userDao().findUsers(ShopRepository.getActiveShop()?.sid ?: 0, key)
        users?.let { members ->
            members.forEach {
                // Null arrears counts as 0.0, so only a positive amount yields the arrears label.
                // For example, arrears of 12.5 gives "欠：" followed by its money string.
                val addon: String = when ((it.arrears?.toDouble() ?: 0.0) > 0) {
                    true -> "欠：${it.arrears!!.toMoneyString()}"
                    else -> "查看档案"
                }
                // An avatar URL is used only when it is longer than four characters; otherwise the
                // row shows the icon for the member's sex.
                if (it.headImgUrl != "" && it.headImgUrl.length > 4) links.add(Link(it.headImgUrl, it.realName, addon, {
                    startRecord(it)
                }))
                else links.add(Link(MemberCardRenderer.styleForSex(it.sex).icon, it.realName, addon, {
                    startRecord(it)
                }))
            }
        }
        // Runs even when the query returns null, so the list is shown empty after the clear.
        notifyDataSetChanged()
    }

    private fun startRecord(it: UserSync.User) {
        ShopRepository.setAlbum(Bill(it))
        activity.startActivity(Intent(activity, MemberRecordActivity::class.java), ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
    }

}
