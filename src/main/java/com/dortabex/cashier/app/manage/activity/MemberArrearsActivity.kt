/*
 * Lists the arrears and repayment history of the member held in ShopRepository.album, fetched page
 * by page from the server. Each response is an array of groups, each group an array of record
 * objects, and loadArrears flattens them into one list, putting a title row before each group's
 * records. The adapter reads that same list and uses bid 0 to tell title rows (section cell) from
 * record rows (link cell). onCreate checks for a member, binds the member card, loads the first
 * page and lets the refresh layout's load-more request the following pages.
 */
package com.dortabex.cashier.app.manage.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.bluetooth.printer.MemberCardRenderer
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as ShopData
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.forEachJson
import com.fenbenor.extension.forEachJsonIndexed
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toIsoDate
import com.dortabex.cashier.utils.ApiClient
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

class MemberArrearsActivity : BaseActivity() {

    /**
     * Holds no view references; the adapter looks views up by id on each bind.
     */
    private class ArrearsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    /**
     * One list row; a row with bid 0 is drawn as a group title showing only balance, and the other
     * fields are used only by record rows.
     */
    private data class Arrears(
            val uuid: String,

            val bid: Int,

            val repayment: Double,

            val arrears: Double,

            val balance: Double,

            val create_at: Date
    )

    /**
     * Shared by loadArrears, which only appends, and the adapter, which reads it by position.
     */
    private val arrears: MutableList<Arrears> = mutableListOf()
    /**
     * Next page to request; it starts at 1 and grows only after a status-0 response, so a failed
     * load asks for the same page again.
     */
    private var page = 1

    private val adapter = ArrearsAdapter()

    @SuppressLint("SetTextI18n")
    private inner class ArrearsAdapter : RecyclerView.Adapter<ArrearsViewHolder>() {

        // Record rows show the date and either the arrears in the warning colour when positive or
        // the repayment in the ok colour otherwise; for example arrears 0 and repayment 50 shows
        // "还：" with 50 formatted.
        override fun onBindViewHolder(vh: ArrearsViewHolder, i: Int) {

            val item = arrears[i]

            if (vh.itemViewType == 0) {
                vh.itemView.findViewById<ImageView>(com.dortabex.cashier.R.id.cell_link_icon).setImageResource(com.dortabex.cashier.R.mipmap.ticket)

                vh.itemView.findViewById<TextView>(com.dortabex.cashier.R.id.cell_link_title)
                        .text = item.create_at.dateFmt()

                vh.itemView.findViewById<TextView>(com.dortabex.cashier.R.id.cell_link_detail)
                        .apply {
                            if (item.arrears > 0) {
                                text = "欠：" + item.arrears.formatCurrency()
                                setTextColor(getColor2(com.dortabex.cashier.R.color.warnColor))
                            } else {
                                text = "还：" + item.repayment.formatCurrency()
                                setTextColor(getColor2(com.dortabex.cashier.R.color.okColor))
                            }
                        }
            } else {
                // A balance of 0 or less counts as settled.
                vh.itemView.findViewById<TextView>(com.dortabex.cashier.R.id.cell_section_title).text = if (item.balance > 0) "本单欠款：${item.balance.formatCurrency()}" else "本单已还清"
            }
        }

        override fun getItemCount(): Int {
            return arrears.size
        }

        // Must agree with onCreateViewHolder and onBindViewHolder: type 1 for bid 0 title rows,
        // type 0 for records.
        override fun getItemViewType(position: Int): Int {
            return if (arrears[position].bid == 0) 1 else 0
        }

        // Type 0 gets cell_link, whose icon, title and detail views are filled in bind; any other
        // type gets cell_section.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArrearsViewHolder {
            val v = when (viewType) {
                0 -> {
                    LayoutInflater.from(parent.context).inflate(com.dortabex.cashier.R.layout.cell_link, parent, false)
                }
                else -> {
                    LayoutInflater.from(parent.context).inflate(com.dortabex.cashier.R.layout.cell_section, parent, false)
                }
            }

            return ArrearsViewHolder(v)
        }
    }

    private fun loadArrears() {
        val hud = KProgressHUD(this)
        hud.show()

        // Reads the member set earlier in ShopRepository.album, which onCreate checked; uid and
        // page are sent as strings.
        ApiClient.instance.get("member/bill/arrears", mapOf("uid" to ShopData.album!!.member!!.uid.toString(), "page" to page.toString())) { status, statusText, data ->
            hud.dismiss()

            if (status == 0) {
                // each page's groups go below those loaded before; the next load asks for the next page
                page++
                if (data is JSONArray) {
                    // Group elements that are not arrays, and items that are not objects, are
                    // skipped.
                    data.forEachJson {
                        if (it is JSONArray) {
                            it.forEachJsonIndexed { i, any ->
                                if (any is JSONObject) {
                                    // The title row is keyed on index 0, so a group whose first
                                    // element is not an object gets no title row.
                                    if (i == 0) {
                                        //每组前插入一条 bid 为 0 的分组标题行，显示该组欠款余额
                                        arrears.add(Arrears("", 0, 0.0, 0.0, any.optDouble("balance", 0.0), Date()))
                                    }

                                    // Missing fields fall back to org.json defaults: empty string,
                                    // 0, and NaN for repayment and arrears; NaN is not greater
                                    // than 0, so such a row shows the repayment branch.
                                    val uuid = any.optString("uuid")
                                    val bid = any.optInt("bid")
                                    val repayment = any.optDouble("repayment")
                                    val arrears = any.optDouble("arrears")
                                    val balance = any.optDouble("balance", 0.0)
                                    // A missing or unparseable create_at falls back to the current
                                    // time.
                                    val date = any.optString("create_at").toIsoDate()
                                            ?: Date()

                                    // this is required because the local val arrears shadows the
                                    // list field.
                                    this.arrears.add(Arrears(uuid, bid, repayment, arrears, balance, date))
                                }
                            }
                        }
                    }

                    // Counts groups, not records: 30 or more groups are taken as a full page and
                    // more loading stays enabled, while 12 groups ends paging.
                    if (data.length() > 29) {
                        findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).finishLoadMore()
                    } else {
                        findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).finishLoadMoreWithNoMoreData()
                    }
                } else {
                    // A successful response that is not an array is treated as the end of the
                    // data.
                    findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).finishLoadMoreWithNoMoreData()
                }
            } else {
                // Reports a failed load to the layout; page is unchanged, so the next load-more
                // retries that page.
                findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).finishLoadMore(false)
                ToastUtils.showShort(statusText)
            }

            // This runs on every path, so the list always matches the loaded data.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_arrears)

        // Leaves when there is no album, no member or the member's uid is 0, since loading needs a
        // real uid.
        if (ShopData.album == null || ShopData.album!!.member == null || ShopData.album!!.member!!.uid == 0) {
            onBackPressed()
            return
        }

        title = "会员欠还款账单"

        intent.putExtra("title", title.toString())

        MemberCardRenderer.bindMemberInfo(findViewById<View>(R.id.member_arrears_card) as CardView, ShopData.album!!.member!!)

        // Load-more fires automatically near the bottom, and a header drag rate of 0 keeps the
        // pull-down header from moving, so paging is the only refresh action.
        findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).setEnableAutoLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).setHeaderMaxDragRate(0F)
        findViewById<SmartRefreshLayout>(R.id.member_arrears_list_refresh).setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadArrears()
            }
        })

        findViewById<RecyclerView>(R.id.member_arrears_list_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.member_arrears_list_list).adapter = adapter

        // The first page is loaded here directly; later pages come only through the load-more
        // listener.
        loadArrears()
    }
}
