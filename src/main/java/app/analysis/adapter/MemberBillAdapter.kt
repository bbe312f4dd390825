/*
 * Lists one member's bills page by page from analysis/bill/member/list. Each JSON bill becomes a
 * Link with the ticket icon, a date title and a money detail. The member is read from
 * ShopData.album with !!, so it must be set before loadBills runs. loadBills fetches the current
 * page, and loadNextPage advances the page first and then reuses it. Each Link carries a closure
 * that opens TicketActivity for that bill's uuid, and BillClickListener runs it on tap.
 */
package app.analysis.adapter

import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import org.json.JSONArray
import java.util.ArrayList

class MemberBillAdapter(private val activity: AppCompatActivity) : BaseAdapter() {

    private var bills: MutableList<Link<Any>> = ArrayList()

    /**
     * A 1-based page number sent as "p". Only page 1 clears the list before rows are added.
     */
    private var page = 1

    override fun getCount(): Int = bills.size

    override fun getItem(position: Int): Any = position

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val d = bills[position]
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_link, parent, false)

        val imgView = view.findViewById<ImageView>(R.id.cell_link_icon)

        // A Link with an image URL is loaded as a circle with the sex_unkown placeholder.
        // Otherwise its icon is used, or that placeholder when the icon is null.
        if (d.img != null) {
            imgView.loadCircleImg(activity, d.img!!, R.mipmap.sex_unkown)
        } else {
            imgView.setImageResource(d.icon ?: R.mipmap.sex_unkown)
        }

        view.findViewById<TextView>(R.id.cell_link_title).text = d.title
        view.findViewById<TextView>(R.id.cell_link_detail).text = d.detail

        // A new listener on each bind keeps a recycled row tied to the current Link.
        view.setOnClickListener(BillClickListener(d))

        return view
    }


    override fun getItemId(position: Int): Long = position.toLong()

    fun loadNextPage(completion: (Int) -> Unit) {
        // The counter moves before the request, so the callback's page == 1 check fails and the
        // new rows are appended.
        page += 1
        loadBills(completion = completion)
    }

    fun loadBills(completion: (Int) -> Unit) {

        val hud = KProgressHUD(activity)
        hud.show()

        val p: MutableMap<String, String> = mutableMapOf()

        val member = ShopData.album!!
        p["uid"] = member.memberInfo.uid.toString()
        p["p"] = page.toString()


        ApiClient.instance.get("analysis/bill/member/list", p) { err, str, jsonData ->
            hud.dismiss()

            if (err == 0) {
                if (jsonData is JSONArray) {
                    // The first page replaces the rows; later pages append to them.
                    if (page == 1) bills.clear()

                    for (i in 0 until jsonData.length()) {

                        val bill = jsonData.optJSONObject(i)

                        // keep only the date part of the timestamp
                        val date = bill.optString("create_at")
                        val d = date.substring(0, 10)

                        // For pay_fees 12.5, the detail is built from BigDecimal "12.5". The
                        // closure captures this bill, so each row opens its own uuid.
                        val l = Link<Any>(R.mipmap.ticket, d, bill.optDouble("pay_fees").toString().toBigDecimal().toMoneyString(), {
                            openTicket(bill.optString("uuid", ""))
                        })

                        bills.add(l)
                    }
                    // completion receives the number of rows in this page, or 0 for a non-array
                    // payload or an error. The caller can use this to tell when a page came back
                    // empty.
                    completion(jsonData.length())
                } else {
                    completion(0)
                }

                // Runs for every successful response, including one without an array.
                notifyDataSetChanged()
            } else {
                completion(0)
                DialogUtils.showAlert(activity, str)
            }
        }
    }


    private fun openTicket(tid: String) {
        // A bill whose uuid was missing defaulted to empty above, and tapping it opens nothing.
        if (tid != "") {
            activity.startActivity(
                    Intent(activity, TicketActivity::class.java).putExtra("tid", tid),

                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
        }
    }


}
