/*
 * Fetches one day's bills for the current shop from analysis/bills and shows each as a cell_link
 * row. loadBills fills the list: its callback swaps in the new bills array, shows or hides
 * bills_list and refreshes the adapter. getView then renders each JSON object, and a row tap opens
 * TicketActivity with that bill's uuid as the "tid" extra.
 */
package app.analysis.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fenbenor.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.fenbenor.data.ShopRepository as ShopData
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import org.json.JSONArray

class BillAdapter(private val activity: AppCompatActivity) : BaseAdapter() {

    var bills = JSONArray()

    override fun getCount(): Int = bills.length()

    override fun getItem(position: Int): Any = position

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val item = bills.optJSONObject(position)
        // Recycled rows are reused, so every field and the click listener are set again for each
        // position.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_link, parent, false)

        view.findViewById<ImageView>(R.id.cell_link_icon).visibility = View.GONE
        // Rows count down. With 5 bills, position 0 shows "5 ➤ name" and position 4 shows "1 ➤
        // name".
        view.findViewById<TextView>(R.id.cell_link_title).text = (bills.length() - position).toString() + " ➤ " + item.optString("real_name")

        // A missing or zero member_card_id leaves the prefix empty. Any other id puts the prefix
        // before the amount.
        val cardStr = if (item.optInt("member_card_id", 0) == 0) ""
        else "\uD83D\uDCB3 "

        // The Double goes through its string form, so 12.5 becomes BigDecimal 12.5 rather than the
        // double's binary expansion. A missing pay_fees shows as 0.0.
        view.findViewById<TextView>(R.id.cell_link_detail).text = cardStr + item.optDouble("pay_fees", 0.0).toString().toBigDecimal().toMoneyString()

        view.setOnClickListener {
            val uuid = item.optString("uuid")
            openTicket(uuid)
        }

        return view

    }

    override fun getItemId(position: Int): Long = position.toLong()

    private fun openTicket(tid: String) {

        activity.startActivity(
                Intent(activity, TicketActivity::class.java).putExtra("tid", tid),
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())

    }

    fun loadBills(date: String) {

        val hud = KProgressHUD.create(activity)
        hud.show()

        val p: MutableMap<String, String> = mutableMapOf()
        // Without a current shop, the request is still sent with sid 0.
        p["sid"] = (ShopData.UserManager.currentShop()?.sid ?: 0).toString()
        p["date"] = date

        ApiClient.instance.get("analysis/bills", p) { err, str, jsonData ->
            hud.dismiss()
            if (err == 0) {

                // A non-array payload hides the list but keeps the previous bills.
                if (jsonData is JSONArray) {
                    bills = jsonData
                    activity.findViewById<View>(R.id.bills_list).visibility = View.VISIBLE
                } else {
                    activity.findViewById<View>(R.id.bills_list).visibility = View.GONE

                }

                notifyDataSetChanged()

            } else {

                DialogUtils.showAlert(activity, str)
            }
        }

    }


}
