/*
 * Lists the users stored locally for the active shop, one row each with an avatar and a name, and
 * opens the employee record screen for a tapped row. The records are read from the database when
 * the adapter is created, and read again only when reloadRecords is called, which also redraws the
 * rows. If no shop is active, the query uses sid 0. Each read runs on the calling thread.
 */
package app.cashier.employee.adapter

import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.bluetooth.printer.MemberCardRenderer
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.loadCircleImg
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.activity.EmployeeRecordActivity
import com.dortabex.cashier.application.CApp

class EmployeeRecordAdapter(private val activity: AppCompatActivity) : BaseAdapter() {
    /**
     * This is a snapshot taken at construction, and it does not follow later database changes.
     */
    private var records = CApp.database.userDao().findBySid(ShopRepository.getActiveShop()?.sid ?: 0).toMutableList()

    /**
     * Call this after users change, so the list and the row count are refreshed together.
     */
    fun reloadRecords() {
        records = CApp.database.userDao().findBySid(ShopRepository.getActiveShop()?.sid ?: 0).toMutableList()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return records.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = records[position]
        val view = convertView
            ?: activity.layoutInflater.inflate(R.layout.cell_link, parent, false)
        val icon = view.findViewById<ImageView>(R.id.cell_link_icon)
        // Values this short are not image URLs; fall back to the sex-based icon
        if (item.headImgUrl.length > 4) {
            // Loads the avatar as a circle, with the unknown-sex image as its placeholder.
            icon.loadCircleImg(activity, item.headImgUrl, R.mipmap.sex_unkown)
        } else {
            // When there is no usable URL, the icon is chosen from the user's sex through the
            // renderer's style.
            icon.setImageResource(MemberCardRenderer.styleForSex(item.sex).iconRes)
        }
        view.findViewById<TextView>(R.id.cell_link_title).text = item.realName
        view.findViewById<TextView>(R.id.cell_link_detail).text = "查看档案"

        // The listener is set on every bind, so a recycled row opens the user it currently shows.
        view.setOnClickListener { openRecord(item) }
        return view
    }

    private fun openRecord(item: UserSync.User) {
        val intent = Intent(activity, EmployeeRecordActivity::class.java)
        // The whole user object is passed under the "user" key for the record screen to read.
        intent.putExtra("user", item)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity)
        activity.startActivity(intent, options.toBundle())
    }
}
