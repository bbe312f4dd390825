/*
 * Lists profit-share records for the goods whose id arrives in the "gid" extra, loading them page
 * by page from a date cursor. onCreate clears the shared ProfitShareOrder.details, attaches the
 * adapter and starts the first load. Later pages come only from load-more, because pull-to-refresh
 * is disabled. Each load shows a progress HUD and moves cursorDate, and then showLogs redraws the
 * whole list from ProfitShareOrder.details rather than from the page just returned.
 */
package com.dortabex.cashier.app.mall.goods

import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.application.BaseActivity
import java.util.Date
import databinding.ActivityFundBinding
import od.BillItemView
import od.ItemAdapter
import od.SpacerItem
import pb.ProfitShareOrder
import com.scwang.smart.refresh.layout.api.RefreshLayout

class MallGoodsProfitShareLogsActivity : BaseActivity() {
    private lateinit var binding: ActivityFundBinding
    private var cursorDate = Date()
    private val adapter = ItemAdapter()

    private fun loadLogs() {
        val hud = KProgressHUD(this).show()
        // A missing "gid" extra is sent as an empty id rather than stopping the load.
        ProfitShareOrder.load(intent.getStringExtra("gid") ?: "", cursorDate) {
            hud.dismiss()
            // Moves the cursor to the last (oldest) returned log's date. On a null or empty result
            // it keeps the old cursor, so the next load asks again from the same point.
            cursorDate = it?.lastOrNull()?.date ?: cursorDate

            // a full page of 10 means more logs may follow
            if (it == null || it.size == 10) {
                binding.refreshLayout.finishLoadMore()
            } else {
                binding.refreshLayout.finishLoadMoreWithNoMoreData()
            }

            showLogs()
        }
    }

    private fun showLogs() {
        // The empty hint appears only once a load has finished with no details. INVISIBLE hides it
        // but keeps its space, unlike the GONE set in onCreate.
        binding.emptyText.visibility = if (ProfitShareOrder.details.isEmpty()) View.VISIBLE else View.INVISIBLE
        // The list is rebuilt from scratch on every load, so earlier rows are never added twice.
        adapter.clear()
        adapter.add(SpacerItem().build())
        LogUtils.i(ProfitShareOrder.details.size)
        ProfitShareOrder.details.forEach {
            // select runs before the detail screen opens.
            adapter.add(BillItemView(it.name, it.amount).onClick {
                ProfitShareOrder.select(it)
                openActivity(MallGoodsProfitShareDetailActivity::class.java)
            }.build())
        }

        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.notifyChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundBinding.inflate(layoutInflater)

        setContentView(binding.root)
        setTitle("分账记录")
        binding.emptyText.text = "暂无分账记录"
        binding.emptyText.visibility = View.GONE
        binding.refreshLayout.setEnableRefresh(false)
        binding.refreshLayout.setEnableLoadMore(true)
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) = Unit
            override fun onLoadMore(refreshLayout: RefreshLayout) = loadLogs()
        })

        adapter.attach(binding.refreshRecycler)
        // Details are cleared before the first load, so records left from an earlier visit are not
        // shown.
        ProfitShareOrder.details.clear()
        loadLogs()
    }
}
