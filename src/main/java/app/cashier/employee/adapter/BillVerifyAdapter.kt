/*
 * Fetches one employee's bills for a given date from the server and lists them, one row per bill
 * that opens that bill's ticket when tapped. verifyBills shows a progress indicator, requests the
 * data, and on success replaces the bills list with the parsed entries and redraws the rows. On
 * failure it shows the server message instead. Either way it then calls updateSummary, which
 * writes totals into a TextView that must exist in the host activity's layout. Both the rows and
 * the totals treat a positive memberCardId as a card-paid bill.
 */
package app.cashier.employee.adapter

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.fenbenor.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import org.json.JSONArray
import java.math.BigDecimal

class BillVerifyAdapter(private val activity: AppCompatActivity) : BaseAdapter() {
    /**
     * Starts empty, so no rows show until the first successful response. Only verifyBills changes
     * its contents, and getView and updateSummary both read it.
     */
    private val bills: MutableList<BillVerify> = arrayListOf()

    override fun getCount(): Int {
        return bills.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = bills[position]
        val view =
            convertView
                ?: activity.layoutInflater.inflate(R.layout.cell_sub_title_link, parent, false)
        // Each Double goes through toString before BigDecimal, so the short decimal form is
        // formatted and not the exact binary value; 12.5 becomes BigDecimal("12.5").
        val price = BigDecimal(item.performance.toString()).toMoneyString()
        val commission = BigDecimal(item.commission.toString()).toMoneyString()
        var detail = "业绩:$price 提成:$commission"
        // Any positive card id marks the bill as card-paid and prefixes the detail text; a zero or
        // missing id leaves the text unchanged.
        if (item.memberCardId > 0) {
            detail = "划卡$detail"
        }
        view.findViewById<ImageView>(R.id.cell_sub_link_icon).setImageResource(R.mipmap.ticket)
        view.findViewById<TextView>(R.id.cell_sub_link_title).text = item.realName
        view.findViewById<TextView>(R.id.cell_sub_link_detail).text = detail
        val arrow = view.findViewById<ImageView>(R.id.cell_sub_link_swipe)
        arrow.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
        val params = arrow.layoutParams
        params.width = SizeUtils.dp2px(25f)
        // The listener is set on every bind, so a recycled row opens the ticket of the bill it now
        // shows and not the previous one.
        view.setOnClickListener { openTicket(item) }
        return view
    }

    fun verifyBills(date: String, uid: Int) {
        val hud = KProgressHUD(activity).show()
        ApiClient
            .get("analysis/employee/bill/verify", mapOf("uid" to uid.toString(), "date" to date)) { code, msg, info ->
                hud.dismiss()
                if (code == 0) {
                    // The list is cleared only when the code is 0. After a failure the old bills
                    // stay, and the totals are recomputed from them. If info is not a JSONArray,
                    // the list ends up empty.
                    bills.clear()
                    if (info is JSONArray) {
                        for (i in 0 until info.length()) {
                            val data = info.optJSONObject(i)
                            // Missing amounts default to 0.0. A missing member_card_id reads as 0,
                            // so that bill counts as not card-paid.
                            val bill = BillVerify(
                                data.optInt("bid"),
                                data.optString("real_name"),
                                data.optDouble("commission", 0.0),
                                data.optDouble("performance", 0.0),
                                data.optInt("sell_type_id"),
                                data.optInt("member_card_id"),
                                data.optString("uuid")
                            )
                            bills.add(bill)
                        }
                    }
                    notifyDataSetChanged()
                } else
                    DialogUtils.showAlert(activity, msg)
                // Runs after both branches, so the totals always match whatever the list now
                // holds.
                updateSummary()
            }
    }

    @SuppressLint("SetTextI18n")
    private fun updateSummary() {
        val tip = activity.findViewById<TextView>(R.id.bill_verify_tip)
        var performance = 0.0
        var cardPerformance = 0.0
        var commission = 0.0
        // Commission is summed over all bills, while performance is split by card use. For
        // example, bills (100, no card) and (50, card 7) give a performance of 100 and a card
        // performance of 50.
        for (bill in bills) {
            commission += bill.commission
            if (bill.memberCardId > 0) {
                cardPerformance += bill.performance
            } else {
                performance += bill.performance
            }
        }
        val summaryPerformance = BigDecimal(performance.toString()).toMoneyString()
        val summaryCardPerformance = BigDecimal(cardPerformance.toString()).toMoneyString()
        val summaryCommission = BigDecimal(commission.toString()).toMoneyString()
        tip.text = "当天业绩共计：$summaryPerformance\n当天划卡业绩共计：$summaryCardPerformance\n当天提成共计：$summaryCommission"
    }

    private fun openTicket(item: BillVerify) {
        // The bill's uuid is passed as the "tid" extra, and the activity opens with a scene
        // transition.
        activity.startActivity(
            Intent(activity, TicketActivity::class.java).putExtra("tid", item.uuid),
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle()
        )
    }

    data class BillVerify(
        val bid: Int,
        val realName: String,
        val commission: Double,
        val performance: Double,
        val sellTypeId: Int,
        val memberCardId: Int,
        val uuid: String
    )
}
