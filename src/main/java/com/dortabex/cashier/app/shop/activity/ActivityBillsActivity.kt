package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import base.BaseActivity
import bill.BillListItem
import com.blankj.utilcode.util.l_2
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.manage.bill_check.BillDetailActivity
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.startPage
import com.dortabex.cashier.extension.toColor
import com.dortabex.cashier.extension.toDateText
import com.dortabex.cashier.extension.toMoneyText
import com.dortabex.cashier.extension.toUnixTime
import databinding.ActivityFundBinding
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import listitem.BalanceItemRow
import listitem.EmptyItem
import listitem.ItemAdapter
import listitem.SpacerItem
import refresh.RefreshEvent
import refreshlistener.RefreshLoadMoreListener
import refreshstate.RefreshState
import util.ApiJson
import util.ApiRequest
import util.DialogHelper
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

class ActivityBillsActivity: BaseActivity() {
    private lateinit var binding: ActivityFundBinding
    private val items = ArrayList<Item>()
    /**
     * This is the paging cursor sent as "at". It starts at now and moves to the createAt of the
     * last bill received, so each load asks for bills from there on.
     */
    private var cursorDate = Date()
    private val adapter = ItemAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("售卖明细");
        intent.putExtra("title", title)
        adapter.attach(binding.refreshRecycler)
        binding.refreshLayout.I(true)
        binding.refreshLayout.P(object : RefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshEvent) {
                requestBills()
            }

            override fun onRefresh(refreshLayout: RefreshEvent) {
                // pull-to-refresh is handled by the listener set below
            }
        })
        binding.refreshLayout.O(this::onRefresh)

        binding.bottomBar.setVisibility(View.GONE)

        requestBills()
    }

    private fun onRefresh(it: RefreshEvent) {
        reloadBills()
    }

    private fun reloadBills() {
        // Resetting the cursor and clearing items first makes the next response replace the list
        // instead of being appended.
        cursorDate = Date()
        items.clear()
        binding.refreshLayout.M(false)
        requestBills()

    }

    private fun requestBills() {
        val p = KProgressHUD(this).p()
        ApiRequest("activity/bills")
            .param("at", cursorDate.toUnixTime().toString())
            .send {
                p.i()
                l_2.i(binding.refreshLayout.state == RefreshState.Refreshing)
                // A running pull-to-refresh and a load-more are finished by different calls. The
                // load-more path gets whether any response arrived.
                if (binding.refreshLayout.state == RefreshState.Refreshing) {
                    binding.refreshLayout.u()
                } else {
                    binding.refreshLayout.s(it != null)
                }
                // Responses of 10 characters or fewer count as no data and end paging. For
                // example, "[]" has length 2.
                if(it!=null&&it.length>10) {
                    try {
                        val r = ApiJson.decode<List<Item>>(ListSerializer(Item.serializer()), it)
                        items.addAll(r)
                        // last() throws on an empty list, which sends that case to the catch
                        // branch and ends paging.
                        cursorDate = r.last().createAt
                        renderBills()
                        l_2.i(r.size<50)
                        // A page with fewer than 50 bills passes true, the same value used when
                        // nothing came back.
                        binding.refreshLayout.M(r.size<50)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        DialogHelper.showMessage(e.localizedMessage)
                        binding.refreshLayout.M(true)
                        renderBills()
                    }
                }else{
                    binding.refreshLayout.M(true)
                    renderBills()
                }
            }
    }

    private fun renderBills(){
        // The whole list is rebuilt from items on every render.
        adapter.clear()

        // group bills by date, keeping their order
        val billGroups = LinkedHashMap<String, MutableList<Item>>()
        for(i in items){
            val key= i.createAt.toDateText()
            billGroups.getOrPut(key){ mutableListOf() }.add(i)
        }

        for((key,gp) in billGroups) {
            adapter.add(
                SpacerItem(key).build(),
            )

            for(u in gp){
                adapter.add(
                    BalanceItemRow(u.realName,u.payFees.toMoneyText())
                        .icon(R.mipmap.icon_user,u.headImgUrl)
                        .onClick { openBillDetail(this,u,it) }.build()
                )
            }
        }
        l_2.i(items)
        if(items.isEmpty()){
            adapter.add(EmptyItem("暂无售卖记录","").onBind {
                it.iconView().visibility = View.VISIBLE
                it.iconView().setImageResource(R.mipmap.empty)
                it.containerView().background = null
                it.titleView().setTextColor(R.color.muted.toColor())
            }.build())
        }

        // The bottom spacer is always added, even when the list is empty.
        adapter.add(SpacerItem(" ").height(66f).build())

        adapter.notifyChanged()
    }

    private fun openBillDetail(activity: ActivityBillsActivity, item: Item, view: View?) {
        activity.startPage(
            Intent(activity,BillDetailActivity::class.java)
                .putExtra("item",BillListItem(0, item.openBid, item.createAt.toDateText(),
                    item.realName, item.headImgUrl, item.payFees, 0.0, true))
                .putExtra("isCheckEnable",false)
        )
    }

    /**
     * The snake_case JSON keys map to these fields, and create_at is decoded through
     * DateSerializer.
     */
    @Serializable
    private data class Item(@SerialName("head_img_url") val headImgUrl: String, @SerialName("real_name") val realName: String,
    @SerialName("pay_fees") val payFees: Double, @SerialName("open_bid") val openBid: String,
    @SerialName("create_at") @Serializable(with = DateSerializer::class) val createAt: Date)
}
