/*
 * Shows a list of distributor records, each with a quantity and an amount, loaded page by page
 * from GoodsRepository using a date cursor. onCreate turns on pull-up loading only and requests
 * the first page. Each page's callback appends the records to items, moves date to the last
 * record's date and rebuilds the whole list from items. Because the adapter is cleared and
 * refilled on each rebuild, items alone decides what is displayed.
 */
package com.dortabex.cashier.app.mall.main

import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import od.BillItemView
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat2
import databinding.ActivityFundBinding
import goods.GoodsRepository
import com.scwang.smart.refresh.layout.api.RefreshLayout
import java.util.Date

class DistributorsActivity: BaseActivity() {
    lateinit var binding: ActivityFundBinding

    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        adapter.attach(binding.refreshRecycler)

        title = "分销员"
        intent.putExtra("title", title.toString())

        binding.refreshLayout.setEnableLoadMore(true)
        // Refresh is turned off, so onRefresh stays empty and paging only moves forward through
        // later loads.
        binding.refreshLayout.setEnableRefresh(false)

        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadDistributors()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
            }
        })

        // The layout's empty text stays hidden because rebuildList adds its own EmptyItem row when
        // there are no records.
        binding.emptyText.visibility = View.GONE

        loadDistributors()
    }

    /**
     * The paging cursor starts at the current time and is sent with every request. After each page
     * it is replaced by that page's last record date.
     */
    private var date = Date()

    /**
     * Holds every page received so far and is never cleared, so each rebuild shows all loaded
     * records and not only the latest page.
     */
    private val items = arrayListOf<GoodsRepository.Record>()

    private fun loadDistributors() {
        // A HUD is shown for each request and is dismissed first in the callback, whether the
        // result is a list or null.
        val hud = KProgressHUD(this).show()
        GoodsRepository.loadDistributors(date) {
            hud.dismiss()
            if (it != null) {
                items.addAll(it)
                // An empty page has no last record, so the cursor keeps its old value.
                date = it.lastOrNull()?.date ?: date
                // A full page of 50 means more records may follow
                if (it.size == 50) {
                    binding.refreshLayout.finishLoadMore()
                } else {
                    // Any page shorter than 50, including an empty one, stops further load-more.
                    binding.refreshLayout.finishLoadMoreWithNoMoreData()
                }
                rebuildList()
            } else {
                // A null result marks the load as failed and leaves items and date unchanged, so
                // the next pull sends the same cursor again.
                binding.refreshLayout.finishLoadMore(false)
            }
        }
    }

    private fun rebuildList() {
        adapter.clear()
        adapter.add(SpacerItem().build())
        items.forEach {
            adapter.add(
                BillItemView(
                    title = "${it.name.toString()}[${it.code}]",
                    content = "代货：${it.quantity}笔，分账：${MoneyFormat2.format(it.amount)}"
                ).build()
            )
        }
        // An empty first response still reaches this point, so the placeholder row replaces a
        // blank list.
        if (items.isEmpty()) {
            adapter.add(
                EmptyItem("暂无分销员", "")
                    .bind { holder ->
                        holder.image().visibility = View.VISIBLE
                        holder.image().setImageResource(R.mipmap.empty)
                        holder.container().background = null
                        holder.text().setTextColor(ColorUtils.getColor(R.color.muted))
                    }
                    .build()
            )
        }
        adapter.add(
            SpacerItem(" ")
                .height(66f)
                .build()
        )
        adapter.refresh()
    }
}
