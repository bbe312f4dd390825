/*
 * Shows the shop's wallet: a balance cell with a withdraw action, followed by a month-grouped list
 * of fund flows that loads in pages of 50. FundStore holds the shared current fund. onCreate
 * clears it, so onResume sees null and calls loadBalance, which reloads the fund through
 * FundStore.load and rebuilds the list with buildList. Pull-to-refresh is routed to onLoadMore,
 * which reloads the balance, and load-more is routed to onRefresh, which calls loadFlows to append
 * the next page to FundStore.current()'s flows. buildList reads only FundStore.current(), so it
 * must run after every change to that state.
 */
package com.dortabex.cashier.app.shop.fund

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.dortabex.cashier.application.BaseActivity
import od.BalanceCell
import od.BillItemView
import od.CellBinder
import od.ItemAdapter
import od.SpacerItem
import kotlinx.serialization.builtins.ListSerializer
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import databinding.ActivityFundBinding
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import kb.ViewHolder
import session.AppSession
import com.scwang.smart.refresh.layout.api.RefreshLayout
import zc.FundPage
import zc.FundStore

class FundActivity : BaseActivity() {
    private lateinit var binding: ActivityFundBinding

    private val adapter = ItemAdapter()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFundBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.title = "钱包"
        intent.putExtra("title", this.title.toString())
        adapter.attach(binding.refreshRecycler);
        binding.emptyText.text = "暂无流水账单记录"
        binding.emptyText.visibility = View.GONE
        binding.refreshLayout.setOnLoadMoreListener { onRefresh(it) }
        binding.refreshLayout.setOnRefreshListener { onLoadMore(it) }
        // Clearing the shared fund makes the first buildList show the placeholder balance and
        // makes onResume trigger loadBalance.
        FundStore.setCurrent(null)
        buildList()
    }

    private fun onRefresh(it: RefreshLayout) {
        loadFlows()
    }

    private fun onLoadMore(it: RefreshLayout) {
        loadBalance()
    }

    override fun onResume() {
        super.onResume()
        // Reloads only when no fund is cached; coming back from a child screen with a fund already
        // loaded just redraws the existing cells.
        if (FundStore.current() == null) {
            loadBalance()
        } else {
            adapter.refresh()
        }
    }

    private fun loadBalance() {
        val hud = KProgressHUD(this).show()
        FundStore.load { fund ->
            hud.dismiss()
            if (fund != null) {
                buildList()
                binding.refreshLayout.finishRefresh()
                // A page of exactly 50 flows is taken to mean more may exist; e.g. 50 flows keep
                // load-more enabled, while 37 mark the list as complete.
                if (FundStore.current()!!.flows().size == 50) {
                    binding.refreshLayout.finishLoadMore()
                } else {
                    binding.refreshLayout.finishLoadMoreWithNoMoreData()
                }
            } else {
                // A null fund ends the refresh as failed and leaves the list unchanged.
                binding.refreshLayout.finishRefresh(false)
            }
        }
    }

    private fun loadFlows() {
        val hud = KProgressHUD(this).show()
        // The last flow of FundStore.current() supplies the paging cursor. When there are no flows, begin
        // stays null and the request sends the string "null" as "at".
        var at: FundPage.FundFlow? = FundStore.current()?.flows()?.let {
            it.lastOrNull()
        }
        var begin: Long? = null
        if (at != null) {
            begin = at.time().time
        }
        ApiRequest("fund/flows").param("sid", AppSession.current().shop().sid().toString())
            .param("at", begin.toString()).send { it ->
                hud.dismiss()
                if (it != null) {
                    try {

                        val flows =
                            ApiJson.decode(ListSerializer(FundPage.FundFlow.serializer()), it)
                        // New flows are appended after the existing ones; if no fund is cached,
                        // the decoded page is not stored anywhere.
                        FundStore.current()?.flows()?.addAll(flows.toList())
                        buildList()

                        if (flows.size == 50) {
                            binding.refreshLayout.finishLoadMore()
                        } else {
                            binding.refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        DialogHelper.showError(e.localizedMessage)
                        binding.refreshLayout.finishLoadMore()
                    }
                } else {
                    binding.refreshLayout.finishLoadMore()
                }
            }
    }


    private fun buildList() {
        adapter.clear()
        adapter.add(
            BalanceCell(
                FundStore.current()?.balance()?.let { MoneyFormat2.format(it) } ?: "获取中…", "可提余额"
            ).icon(R.mipmap.fund_icon).binder(object : CellBinder {
                override fun bind(rvh: ViewHolder, i: Int) {
                    rvh.itemView.findViewById<ImageView>(R.id.cell_sub2_icon).setImageTintList(
                        ColorUtils.colorList(R.color.goldLight)
                    )
                    rvh.itemView.findViewById<TextView>(R.id.cell_sub2_title).apply {
                        typeface = Typeface.DEFAULT_BOLD
                        // TextView.textSize is in sp, so these sizes are 30sp and 18sp.
                        textSize = 30F
                    }
                    rvh.itemView.findViewById<TextView>(R.id.cell_sub2_guide_text).apply {
                        text = "提现"
                        typeface = Typeface.DEFAULT_BOLD
                        textSize = 18F
                        setTextColor(ColorUtils.color(R.color.text))
                    }
                }

            }).onClick { onWithdrawClick(it) }.build()
        )
        // A month header is added whenever a flow's month text differs from the previous flow's.
        // With flows in time order, three flows spanning two months produce two headers; a month
        // that reappears later gets a second header.
        var lastMonth = ""
        FundStore.current()?.flows()?.forEach {
            val month = DateFormatter.format(it.time(), "yyyy年MM月")
            if (lastMonth != month) {
                adapter.add(SpacerItem(month).build())
                lastMonth = month
            }

            val title = it.title()
            val sub = DateFormatter.format(it.time(), "MM-dd HH:mm")
            // Inside onBind, it still refers to the forEach flow rather than the binder argument
            // bid, so each cell formats its own amount and balance.
            val item = BillItemView(title, sub).onBind { bid ->
                bid.avatar().visibility = View.GONE
                bid.content().typeface = Typeface.DEFAULT_BOLD
                bid.container().minimumHeight = SizeUtils.dp2px(64f)
                // Only positive amounts get a "+" in front; zero and negative amounts use the
                // formatter's text as is, e.g. 12 becomes "+" followed by the formatted 12.
                val opField = (if (it.amount() > 0) "+" else "") + MoneyFormat2.format(it.amount())
                val surplusField = "\n余额：" + MoneyFormat2.format(it.balance())
                val fullText = opField + surplusField

                val spannable = SpannableString(fullText)
// 设置第一个字段的颜色和字体大小
                spannable.setSpan(
                    ForegroundColorSpan(if (it.amount() > 0) ColorUtils.color(R.color.goldLight) else ColorUtils.color(
                        R.color.muted
                    )),
                    0,
                    opField.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // AbsoluteSizeSpan's int constructor takes pixels, hence the dp2px conversion. The
                // amount part is 18dp, and the newline-plus-balance part after it is 14dp and
                // muted.
                spannable.setSpan(
                    AbsoluteSizeSpan(SizeUtils.dp2px(18f)),
                    0,
                    opField.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(ColorUtils.color(R.color.muted)),
                    opField.length,
                    fullText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // 设置第二个字段的字体大小
                spannable.setSpan(
                    AbsoluteSizeSpan(SizeUtils.dp2px(14f)),
                    opField.length,
                    fullText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                bid.content().text = spannable

            }.onClick { onFlowClick(it, binding.refreshRecycler) }.build()

            adapter.add(item)
        }

        // The empty text shows only when a fund exists with zero flows; with no cached fund the
        // size is null, the comparison fails and the text stays hidden.
        binding.emptyText.visibility =
            if (FundStore.current()?.flows()?.size == 0) View.VISIBLE else View.GONE
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.refresh()
    }


    private fun onWithdrawClick(it: View) {
        startActivity(
            Intent(
                this@FundActivity, FundWithdrawActivity::class.java
            ), ActivityOptionsCompat.makeSceneTransitionAnimation(
                this@FundActivity
            ).toBundle()
        )
    }

    /**
     * Passes the tapped flow to FundFlowActivity as JSON in the "flow" extra, encoded with the
     * same serializer that decodes the pages.
     */
    private fun onFlowClick(it: FundPage.FundFlow, view: View) {
        startActivity(
            Intent(this, FundFlowActivity::class.java).putExtra(
                "flow", ApiJson.encode(
                    FundPage.FundFlow.serializer(), it
                )
            ), ActivityOptionsCompat.makeSceneTransitionAnimation(
                this
            ).toBundle()
        )
    }

}
