/*
 * Shows the profit records for one activity of the current shop as grouped rows, loading more
 * pages as the user scrolls. onCreate builds the ProfitRecords source from the intent extras and
 * the current shop, then starts the first load. Later loads come only from the load-more gesture,
 * because pull-to-refresh is disabled. Each load shows a progress HUD, updates the load-more state
 * and the empty tip, and rebuilds the whole list; tapping a row opens the detail screen.
 */
package com.dortabex.cashier.app.marketing.mng

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CashierBaseActivity
import com.dortabex.cashier.data.ShopStore
import core.shared.base.data.marketing.profit.ProfitRecords
import core.shared.base.ui.list.HeaderRow
import core.shared.base.ui.list.ImageRow
import od.ItemAdapter as RowAdapter

class RPGListActivity : CashierBaseActivity() {
    private val adapter = RowAdapter()
    /**
     * Null until onCreate; loadData and rebuildList dereference it with !!, so neither may run
     * before onCreate assigns it.
     */
    private var dataSource: ProfitRecords? = null

    /**
     * Opens the detail screen with the tapped record's sale as the "s" extra, using a scene transition.
     */
    private class DetailClickListener(private val info: ProfitRecords.Record, private val activity: RPGListActivity) :
        View.OnClickListener {
        override fun onClick(view: View) {
            activity.startActivity(
                Intent(activity, RPSDetailActivity::class.java).putExtra(
                    "s",
                    info.bill
                ), ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
            )
        }
    }

    private fun loadData() {
        val waitD = KProgressHUD(this).apply { show() }
        // The callback flag sets the footer state: true ends this load-more normally, while false
        // marks that no more data remains, which stops further load-more requests.
        dataSource!!.load {
            waitD.dismiss()
            if (it) {
                findViewById<SmartRefreshLayout>(R.id.refresh_refresh).finishLoadMore()
            } else {
                findViewById<SmartRefreshLayout>(R.id.refresh_refresh).finishLoadMoreWithNoMoreData()
            }
            // The tip shows only when the source has no groups at all after the load.
            findViewById<TextView>(R.id.refresh_none_tip).visibility = if (dataSource!!.groups().isEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            rebuildList()
        }
    }

    /**
     * Rebuilds from scratch each time: titles()[i] becomes a header followed by the rows of
     * groups()[i], so groups must have at least as many entries as titles.
     */
    private fun rebuildList() {
        adapter.clear()
        dataSource!!.titles().forEachIndexed { i, s ->
            adapter.add(
                HeaderRow(s).build()
            )
            dataSource!!.groups()[i].forEach {
                adapter.add(
                    ImageRow(it.info().title(), it.info().detail()).apply {
                        setImage(R.mipmap.icon_user, it.info().avatar())
                        setOnClick(DetailClickListener(it, this@RPGListActivity))
                    }.build()
                )
            }
        }
        adapter.notifyChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_refresh)
        setTitle("分润记录")
        intent.putExtra("title", title!!)

        // Missing extras fall back to id 0 and non-trial.
        val rpgId = intent.getIntExtra("rpg_id", 0)
        val isTrial = intent.getBooleanExtra("is_trial", false)
        // Throws if no current shop is set.
        dataSource = ProfitRecords(ShopStore.ShopHolder.current()!!.sid, rpgId, isTrial)
        findViewById<TextView>(R.id.refresh_none_tip).text = "暂无此活动的分润记录"
        findViewById<TextView>(R.id.refresh_none_tip).visibility = View.GONE
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setEnableRefresh(false)
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setEnableLoadMore(true)
        findViewById<SmartRefreshLayout>(R.id.refresh_refresh).setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadData()
            }

            // Left empty because refresh is disabled above.
            override fun onRefresh(refreshLayout: RefreshLayout) {
            }
        })
        adapter.attachTo(findViewById(R.id.refresh_recycler))
        loadData()
    }
}
