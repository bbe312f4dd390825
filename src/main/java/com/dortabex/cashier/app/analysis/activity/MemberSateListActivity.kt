package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import android.support.v7.widget.CardView
import app.analysis.adapter.MemberBillAdapter
import app.bluetooth.printer.MemberCardRenderer
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.data.ShopRepository as ShopData
import kotlinx.android.synthetic.main.activity_member_sate_list.*

class MemberSateListActivity : BaseActivity() {
    private val detailAdapter = MemberBillAdapter(this)
    private fun bindCard() {
        // Needs both album and member to be non-null; it is only called once the onCreate guard
        // has passed.
        MemberCardRenderer.bindMemberInfo(member_state_list_card as CardView, ShopData.album!!.member!!)
    }

    private fun initRefresh() {
        member_state_list_refresh.setHeaderMaxDragRate(0f)
        member_state_list_refresh.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                detailAdapter.loadNextPage() {
                    // A result of exactly 15 finishes the load; any other value ends paging, the
                    // same rule as the first load.
                    if (it == 15) member_state_list_refresh.finishLoadMore() else member_state_list_refresh.finishLoadMoreWithNoMoreData()
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_sate_list)
        // Without an album or member, or with a member uid of 0, the screen closes; return stops the
        // adapter, card and refresh setup from running.
        if (ShopData.album == null || (ShopData.album!!.member?.uid ?: 0) == 0) {
            //无用户不处理
            onBackPressed()
            return
        }
        title = "会员消费详情"
        member_state_list_list.adapter = detailAdapter
        member_state_list_refresh.setEnableAutoLoadMore(true)
        detailAdapter.loadBills {
            if (it == 15)
                member_state_list_refresh.finishLoadMore()
            else
                member_state_list_refresh.finishLoadMoreWithNoMoreData()
        }
        intent.putExtra("title", title.toString())
        // Runs only after the guard, because bindCard unwraps album and member with !!.
        bindCard()
        // Paging is set up after the first loadBills call has been issued.
        initRefresh()

    }
}
