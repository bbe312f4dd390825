/*
 * Shows the member online recharge screen: an editable minimum recharge amount and the recharge
 * records, grouped by day. On start, onCreate requests the first page of records and the setting
 * at the same time. Each request's callback updates shared state (items, logTime or setting) and
 * then calls buildList, which rebuilds every row from that state. Records are paged by time:
 * logTime starts at now, is sent as "at", and moves to the last record received. Pull-to-refresh
 * clears the records and starts again from now.
 */
package com.dortabex.cashier.app.cashier.tool.member_recharge

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.colorOf
import com.fenbenor.extension.formatCurrency
import com.fenbenor.extension.fmt
import com.dortabex.cashier.extension.launch
import com.fenbenor.extension.toTimestamp as stamp
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import databinding.ActivityFundBinding
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import od.BalanceItemRow
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import java.util.Date

/**
 * 会员在线充值
 */
class CTMemberRechargeActivity : BaseActivity() {
    private lateinit var binding: ActivityFundBinding

    /**
     * Decoded from the setting endpoint and encoded for it. minLimit is a var so a successful edit
     * can update it without fetching again.
     */
    @Serializable
    private data class Setting(@SerialName("min_limit") var minLimit: Double)

    /**
     * Holds every page loaded since the last reset, in response order; buildList reads the whole
     * list each time.
     */
    private val items = mutableListOf<Item>()
    /**
     * Shown until fetchSetting returns. 100.0 is also the lower bound accepted by the edit dialog.
     */
    private var setting = Setting(100.0)

    private fun fetchSetting() {
        /**
         * A null result returns without rebuilding or any message; a decode failure shows an error
         * dialog instead.
         */
        ApiRequest("cashier/tool/recharges/setting").send { result ->
            if (result == null) return@send
            runCatching {
                setting = ApiJson.decode(Setting.serializer(), result)
                // The minimum amount row gets its text when it is built, so the list must be
                // rebuilt to show the fetched value.
                buildList()
            }.onFailure {
                DialogHelper.showError(it.localizedMessage)
            }
        }
    }

    private var page = 1

    @Serializable
    private data class Buyer(
        @SerialName("real_name") val realName: String, @SerialName("phone_number") val phoneNumber: String
    )

    @Serializable
    private data class Cashier(
        /**
         * 在浏览器中打开小票时拼接在小票地址之后
         */
        @SerialName("open_bid") val openBid: String
    )

    @Serializable
    private data class Trade(
        @SerialName("transaction_id") val transactionId: String, @SerialName("trade_state") val tradeState: String
    )

    /**
     * trade and cashier may be absent from the response. createAt is both the paging cursor and
     * the day grouping key.
     */
    @Serializable
    private data class Item(
        @SerialName("out_trade_no") val outTradeNo: String,
        val amount: Double,
        val buyer: Buyer,
        val trade: Trade?,
        val cashier: Cashier?,
        @Serializable(with = DateSerializer::class) @SerialName("create_at") val createAt: Date
    )

    /**
     * Paging cursor. For example, the first request sends the current time; if the last record of
     * that page was created at 09:30, the next load-more sends 09:30.
     */
    private var logTime = Date()

    private val adapter = ItemAdapter()

    /**
     * The cursor reset and clear must come before loadLogs so the first page replaces the old
     * rows. setNoMoreData(false) turns load-more back on after an earlier final page.
     */
    private fun resetAndLoad() {
        logTime = Date()
        items.clear()
        binding.refreshLayout.setNoMoreData(false)
        loadLogs()
    }

    private fun loadLogs() {
        val hud = KProgressHUD(this).show()
        ApiRequest("cashier/tool/recharges/logs").param("at", "${logTime.stamp()}").send { result ->
            hud.dismiss()
            LogUtils.i(binding.refreshLayout.state == RefreshState.Refreshing)
            // Only a pull-refresh is in the Refreshing state. The first load from onCreate and
            // every load-more take the else branch, where success is reported as result != null.
            if (binding.refreshLayout.state == RefreshState.Refreshing) {
                binding.refreshLayout.finishRefresh()
            } else {
                binding.refreshLayout.finishLoadMore(result != null)
            }
            // 响应过短时视为没有数据
            if (result == null || result.length <= 10) {
                // Stops further paging. The rebuild lets the empty placeholder show when nothing
                // has loaded.
                binding.refreshLayout.setNoMoreData(true)
                buildList()
                return@send
            }
            runCatching {
                val list = ApiJson.decode(ListSerializer(Item.serializer()), result)
                items.addAll(list)
                // The length check above keeps an empty array such as "[]" (2 characters) from
                // reaching last().
                logTime = list.last().createAt
                buildList()
                LogUtils.i(list.size < 50)
                // 返回不足50条时不再加载更多
                binding.refreshLayout.setNoMoreData(list.size < 50)
            }.onFailure {
                it.printStackTrace()
                DialogHelper.showError(it.localizedMessage)
                // After a failed decode, paging stops, but the records already loaded are still
                // shown.
                binding.refreshLayout.setNoMoreData(true)
                buildList()
            }
        }
    }

    /**
     * Clears and rebuilds the whole list in this order: settings header, minimum row, records
     * header, day groups, empty placeholder (only when there are no records), bottom spacer.
     * submit() applies the result.
     */
    private fun buildList() {
        adapter.clear()
        adapter.add(SpacerItem("设置").build())
        adapter.add(
            BalanceItemRow("最低充值金额", setting.minLimit.formatCurrency()).bind { holder -> holder.root.setOnClickListener {
                DialogHelper.inputNumber(this, "充值起步价", "100~9999之间") { iv ->
                    if (iv !in 100.0..9999.0) return@inputNumber
                    val hud = KProgressHUD(this).show()
                    val data = ApiJson.encode(Setting.serializer(), Setting(iv))

                    ApiRequest("cashier/tool/recharges/setting").post(data) {
                        hud.dismiss()
                        // On a null response neither the local setting nor the row text changes.
                        // On success both are updated in place without rebuilding the list.
                        if (it != null) {
                            setting.minLimit = iv
                            holder.value.text = iv.formatCurrency()
                        }
                    }
                }
            } }.build()
        )

        adapter.add(SpacerItem("会员充值记录").build())
        // Day groups are ordered by the descending latest millisecond timestamp of their items,
        // so newer days come first. Items keep their response order inside a group.
        val groups=items.groupBy { it.createAt.fmt("MM月dd日") }.toList().sortedWith { p, p2 ->
            p2.second.maxOf { t -> t.createAt.time  }.compareTo(p.second.maxOf { t -> t.createAt.time  })
        }
        for ((title, list) in groups) {
            adapter.add(SpacerItem(title).build())
            for (it in list) {
                adapter.add(
                    BalanceItemRow(it.buyer.realName, it.amount.formatCurrency()).onClick { view ->
                        openTicket(it, this, view)
                    }.build()
                )
            }
        }

        // Appears after an empty result, a failed load, or a decode failure with no earlier
        // records.
        if (items.isEmpty()) {
            adapter.add(
                EmptyItem("暂无充值记录", "").bind {
                    it.image().visibility = View.VISIBLE
                    it.image().setImageResource(R.mipmap.empty)
                    it.container().background = null
                    it.title().setTextColor(colorOf(R.color.muted))
                }.build()
            )
        }
        adapter.add(
            SpacerItem().height(66f).build()
        )
        adapter.submit()
    }

    private fun openTicket(it: Item, activity: CTMemberRechargeActivity, view: View?) {
        // Does nothing when cashier is absent. Otherwise it opens BrowserActivity with openBid
        // appended to the ticket address as its "url" extra.
        it.cashier?.openBid?.let { id->
            val intent = Intent(activity, BrowserActivity::class.java).putExtra(
                "url", "https://pos.example/ticket/${id}"
            )
            launch(activity, intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "会员在线充值"
        intent.putExtra("title", title.toString())

        adapter.attach(binding.refreshRecycler)
        binding.refreshLayout.setEnableLoadMore(true)
        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
            }

            // Appends the next page, using the cursor left by the previous response.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadLogs()
            }
        })
        // Pull-to-refresh runs resetAndLoad, which clears the records and loads from now.
        binding.refreshLayout.setOnRefreshListener {
            resetAndLoad()
        }

        // The empty state comes from the EmptyItem row, so the layout's own empty text stays
        // hidden.
        binding.emptyText.visibility = View.GONE

        // The two callbacks may return in either order. Each one rebuilds the list from current
        // state, so the later one shows both results.
        loadLogs()
        fetchSetting()

    }
}
