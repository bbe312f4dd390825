/*
 * Pages through the current shop's member consumption list from analysis/consumption. Each member
 * is shown as a numbered row with an avatar, a name and the fees they spent. loadConsumption is
 * driven by a SmartRefreshLayout. Each successful call appends rows, advances the page and tells
 * the layout whether more data may follow. Tapping a row runs its Link action, which looks the
 * member up in the local database by uid, stores a Bill for them in ShopData.album and opens
 * MemberSateListActivity.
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
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.loadCircleImg
import com.fenbenor.extension.toMoneyString
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.MemberSateListActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import app.buy.bill.Bill
import app.bluetooth.printer.MemberCardRenderer
import org.json.JSONArray
import java.util.ArrayList

class MemberConsumptionAdapter(private val activity: AppCompatActivity) : BaseAdapter() {

    /**
     * Rows only grow. Nothing here clears them, so each call's results are appended after earlier
     * pages.
     */
    private var links: MutableList<Link<Any>> = ArrayList()

    /**
     * The page to request next. It advances only after a successful response.
     */
    private var page = 1

    override fun getCount(): Int = links.size

    override fun getItem(position: Int): Any = position

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val d = links[position]
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.cell_link, parent, false)

        val imgView = view.findViewById<ImageView>(R.id.cell_link_icon)

        if (d.img != null) {
            imgView.loadCircleImg(activity, d.img!!, R.mipmap.sex_unkown)
        } else {
            imgView.setImageResource(d.icon ?: R.mipmap.sex_unkown)
        }

        // The rank shown is position + 1, so the first row reads "1 - name".
        view.findViewById<TextView>(R.id.cell_link_title).text = (position + 1).toString() + " - " + d.title
        view.findViewById<TextView>(R.id.cell_link_detail).text = d.detail

        // Rebinding on every call keeps a recycled row from running a previous member's action.
        view.setOnClickListener(LinkClickListener(d))

        return view
    }


    override fun getItemId(position: Int): Long = position.toLong()

    fun loadConsumption(refresh: SmartRefreshLayout) {

        val hud = KProgressHUD(activity)
        hud.show()

        val p: MutableMap<String, String> = mutableMapOf()
        p["sid"] = ShopData.UserManager.currentShop()?.sid.toString()
        p["p"] = page.toString()

        ApiClient.instance.get("analysis/consumption", p) { err, str, data ->
            hud.dismiss()

            // finishLoadMore gets the success flag on failures too, before the error branch runs.
            refresh.finishLoadMore(err == 0)

            if (err == 0) {
                if (data is JSONArray) {
                    for (i in 0 until data.length()) {
                        val u = data.optJSONObject(i)

                        val link: Link<Any> =
                                if (u.optString("headimgurl", "") != "") {
                                    Link(
                                            u.optString("headimgurl"),
                                            u.optString("real_name"),
                                            u.optDouble("fees", 0.0).toString().toBigDecimal().toMoneyString(),
                                            {
                                                // The uid is read from the captured JSON object when
                                                // the row is tapped.
                                                showMemberDetail(u.optInt("uid"))
                                            }
                                    )
                                } else {
                                    Link(
                                            MemberCardRenderer.styleForSex(u.optInt("sex", 0)).icon,
                                            u.optString("real_name"),
                                            u.optDouble("fees", 0.0).toString().toBigDecimal().toMoneyString(),
                                            {
                                                showMemberDetail(u.optInt("uid"))
                                            }
                                    )
                                }

                        links.add(link)
                    }

                    LogUtils.d(data.length())
                    // setNoMoreData(true) is called only when fewer than 30 rows came back.
                    if (data.length() < 30) {
                        refresh.setNoMoreData(true)
                    }

                }

                // The page advances on every success, even when the payload was not an array.
                page += 1
                // Refreshes the list after the new rows are appended, so the next rank numbers
                // continue from the previous page.
                notifyDataSetChanged()
            } else {
                DialogUtils.showAlert(activity, str)
            }
        }



    }

    private fun showMemberDetail(i: Int) {

        // Only members found in the local database open the detail screen. An unknown uid does
        // nothing.
        val u = CApp.database.memberDao().get(i)

        if (u != null) {

            // This is the same shared slot that MemberBillAdapter.loadBills reads with !!, so it
            // is filled before the activity starts.
            ShopData.album = Bill(u)

            activity.startActivity(
                    Intent(activity, MemberSateListActivity::class.java),

                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle())
        }
    }


}
