/*
 * Lists members ranked by consumption, with the rows held in MemberConsumptionAdapter.
 * Pull-to-refresh is off and only load-more is on. Both the first load in onCreate and each later
 * load-more call the adapter's loadConsumption with the refresh layout, which lets the adapter end
 * the loading state.
 */
package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import app.analysis.adapter.MemberConsumptionAdapter
import com.blankj.utilcode.util.LogUtils
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import kotlinx.android.synthetic.main.activity_member_sate.*

class MemberSateActivity : BaseActivity() {
    private val memberAdapter = MemberConsumptionAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_sate)
        title = "会员消费排行"

        member_state_list.adapter = memberAdapter
        intent.putExtra("title", title.toString())

        // Pull-down refresh is disabled, so only pull-up loading can start a fetch.
        member_state_refresh.setEnableRefresh(false)
        member_state_refresh.setEnableLoadMore(true)
        // The first callback only logs; only the second fetches more rows.
        member_state_refresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                LogUtils.d("on refresh")
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                LogUtils.d("on load more")
                memberAdapter.loadConsumption(member_state_refresh)
            }

        })

        // The first page is fetched right away, without waiting for a pull.
        memberAdapter.loadConsumption(member_state_refresh)
    }
}
