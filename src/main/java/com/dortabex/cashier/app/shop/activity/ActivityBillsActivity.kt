/*
 * Shows a pull-to-refresh, load-more list of activity sales bills fetched page by page from
 * "activity/bills". requestBills sends a time cursor, appends the decoded page to items and moves
 * the cursor to the last bill's createAt. renderBills then rebuilds the whole adapter from items,
 * grouped under day headers. A refresh resets the cursor to now and clears items before requesting
 * again. A page shorter than 50 bills, or any failed or undecodable reply, stops further
 * load-more.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import billing.BillListItem
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.bill_check.BillDetailActivity
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.utils.DialogUtils
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.getColor2
import databinding.ActivityFundBinding
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import com.scwang.smart.refresh.layout.api.RefreshLayout as RefreshEvent
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener as RefreshLoadMoreListener
import com.scwang.smart.refresh.layout.constant.RefreshState
import rd.ApiJson
import rd.ApiRequest
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

class ActivityBillsActivity: BaseActivity() {
    private lateinit var binding: ActivityFundBinding
    /**
     * All pages loaded so far, in arrival order; renderBills always draws from this full list, not
     * from the latest page.
     */
    private val items = ArrayList<Item>()
    /**
     * Paging cursor, sent as whole seconds; it starts at the current time and is reset to it on
     * refresh.
     */
    private var cursorDate = Date()
    private val adapter = ItemAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("售卖明细");
        intent.putExtra("title", title)
        adapter.attachTo(binding.refreshRecycler)
        binding.refreshLayout.setEnableLoadMore(true)
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : RefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshEvent) {
                requestBills()
            }

            override fun onRefresh(refreshLayout: RefreshEvent) {
                // pull-to-refresh is handled by the listener set below
            }
        })
        // Set after the combined listener so that pull-to-refresh runs reloadBills through
        // onRefresh.
        binding.refreshLayout.setOnRefreshListener(this::onRefresh)

        binding.bottomBar.setVisibility(View.GONE)

        requestBills()
    }

    private fun onRefresh(it: RefreshEvent) {
        reloadBills()
    }

    private fun reloadBills() {
        cursorDate = Date()
        items.clear()
        // Without this, the no-more-data flag set by the last page would keep load-more disabled
        // after a refresh.
        binding.refreshLayout.setNoMoreData(false)
        requestBills()

    }

    private fun requestBills() {
        val p = KProgressHUD(this).show()
        ApiRequest("activity/bills")
            .param("at", (cursorDate.time / 1000).toString())
            .send {
                p.dismiss()
                LogUtils.i(binding.refreshLayout.state == RefreshState.Refreshing)
                // One request path serves both gestures, so the layout state decides which
                // indicator to finish.
                if (binding.refreshLayout.state == RefreshState.Refreshing) {
                    binding.refreshLayout.finishRefresh()
                } else {
                    binding.refreshLayout.finishLoadMore(it != null)
                }
                // A missing reply, or one of 10 characters or fewer such as "[]", counts as the
                // end of the list.
                if(it!=null&&it.length>10) {
                    try {
                        val r = ApiJson.decode<List<Item>>(ListSerializer(Item.serializer()), it)
                        items.addAll(r)
                        // If decoding yields an empty list, last() throws and the catch below
                        // handles it. Otherwise a createAt of 12345678 ms is sent next time as
                        // "12345".
                        cursorDate = r.last().createAt
                        renderBills()
                        LogUtils.i(r.size<50)
                        // Exactly 50 bills keeps load-more enabled, so one more request may come
                        // back empty.
                        binding.refreshLayout.setNoMoreData(r.size<50)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        DialogUtils.showAlert(this, e.localizedMessage ?: "")
                        binding.refreshLayout.setNoMoreData(true)
                        renderBills()
                    }
                }else{
                    binding.refreshLayout.setNoMoreData(true)
                    renderBills()
                }
            }
    }

    private fun renderBills(){
        adapter.clear()

        // group bills by date, keeping their order
        val billGroups = LinkedHashMap<String, MutableList<Item>>()
        for(i in items){
            val key= i.createAt.dateFmt()
            billGroups.getOrPut(key){ mutableListOf() }.add(i)
        }

        for((key,gp) in billGroups) {
            adapter.add(SpacerItem().build())
            adapter.add(
                BalanceItemRow(key, "").build(),
            )

            for(u in gp){
                adapter.add(
                    BalanceItemRow(u.realName,u.payFees.formatCurrency())
                        .icon(R.mipmap.icon_user,u.headImgUrl)
                        .onClick { openBillDetail(this,u,it) }.build()
                )
            }
        }
        LogUtils.i(items)
        // The placeholder appears only when no bill has been loaded at all.
        if(items.isEmpty()){
            adapter.add(EmptyItem("暂无售卖记录","").style {
                it.image().visibility = View.VISIBLE
                it.image().setImageResource(R.mipmap.empty)
                it.container().background = null
                it.title().setTextColor(getColor2(R.color.muted))
            }.build())
        }

        adapter.add(SpacerItem().build())

        adapter.refresh()
    }

    private fun openBillDetail(activity: ActivityBillsActivity, item: Item, view: View?) {
        // BillListItem gets 0, 0.0 and true for the values this list does not carry, and the
        // detail screen opens with checking turned off.
        activity.startActivity(
            Intent(activity,BillDetailActivity::class.java)
                .putExtra("item",BillListItem(0, item.openBid, item.createAt.dateFmt(),
                    item.realName, item.headImgUrl, item.payFees, 0.0, true))
                .putExtra("isCheckEnable",false)
        )
    }

    /**
     * Maps the snake_case JSON keys of each bill, and create_at is decoded through DateSerializer.
     */
    @Serializable
    private data class Item(@SerialName("head_img_url") val headImgUrl: String, @SerialName("real_name") val realName: String,
    @SerialName("pay_fees") val payFees: Double, @SerialName("open_bid") val openBid: String,
    @SerialName("create_at") @Serializable(with = DateSerializer::class) val createAt: Date)
}
