/*
 * Lists the receipt orders of one day. onCreate takes the day from the launching intent's "date"
 * extra, attaches the adapter to the recycler and calls loadOrders, which requests
 * "cashier/tool/receipt/orders" for that day. The response is parsed into Item records kept in
 * items, and rebuildList turns them into a summary row, a spacer, one row per order and, when
 * there are none, an empty placeholder. Tapping an order row opens RWCInfoActivity with that Item
 * as its "info" extra, which is why the records also implement java.io.Serializable.
 */
package com.dortabex.cashier.app.cashier.tool.receipt.wechat

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import androidx.core.view.isGone
import com.kaopiz.kprogresshud.KProgressHUD
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.application.BaseActivity
import java.io.Serializable
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable as KSerializable
import kotlinx.serialization.builtins.ListSerializer
import ld.ActivityAccountSettingBinding
import od.BillItemView
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import rd.ApiJson
import rd.ApiRequest
import va.SummaryItem

class RWCListActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * Starts as the current time but is replaced in onCreate before the first request is sent.
     */
    private var date: Date = Date()
    private val adapter = ItemAdapter()
    /**
     * Holds the last successfully parsed list; rebuildList reads it for both the totals and the
     * rows.
     */
    private var items: List<Item> = emptyList()
    private fun loadOrders() {
        // The progress HUD is dismissed first thing in the callback, whatever the outcome.
        val hud = KProgressHUD(this).show()
        ApiRequest("cashier/tool/receipt/orders")
            .param("date", DateFormatter.toParam(date))
            .send { s: String? ->
                hud.dismiss()
                // A null body is parsed as an empty string, which fails; ApiRequest has already
                // shown the server's message for it. Any other parse or rebuild failure is shown
                // as a toast. Either way the list keeps its previous contents.
                runCatching {
                    items = ApiJson.parse(ListSerializer(Item.serializer()), s ?: "")
                    rebuildList()
                }.onFailure {
                    if (s != null) ToastUtils.showShort("加载失败")
                }
            }
    }

    @SuppressLint("SetTextI18n")
    private fun rebuildList() {
        // Rows are cleared and re-added, and none of them is published until commit at the end.
        adapter.clear()
        adapter.add(
            SummaryItem().onBind {
                it.dateText().setText(DateFormatter.toDayText(date))
                // Overall total of every order, e.g. amounts 12.5 and 7.5 give 20.0 before
                // formatting.
                it.countText().text = MoneyFormat2.format(items.sumOf { it.amount })
                // a buyer with a positive uid is a member, the rest are walk-in customers
                it.cashText().text = "散客：${MoneyFormat2.format(items.filter { it.buyer.uid <= 0 }.sumOf { it.amount })}"
                // A uid of zero or less counts toward the walk-in total, so the two split totals
                // always add up to the overall one.
                it.cardText().text = "会员：${MoneyFormat2.format(items.filter { it.buyer.uid > 0 }.sumOf { it.amount })}"
            }.build()
        )
        adapter.add(SpacerItem().build())
        // Each row is labelled with the same uid > 0 rule that splits the summary, so the labels
        // match the totals.
        for (item in items) {
            adapter.add(
                BillItemView(if (item.buyer.uid > 0) "会员" else "散客", DateFormatter.format(item.createAt))
                    .onBind {
                        it.avatar().isGone = true
                        it.content().setTypeface(Typeface.DEFAULT_BOLD)
                        // The 64dp minimum height is converted to pixels for the current screen
                        // density.
                        it.container().minimumHeight = SizeUtils.dp2px(64f)
                        it.content().text = MoneyFormat2.format(item.amount)
                    }
                    .onClick {
                        // The whole Item travels as a Serializable extra, so Buyer and Trade must
                        // stay Serializable too.
                        openActivity(
                            Intent(this@RWCListActivity, RWCInfoActivity::class.java).putExtra("info", item)
                        )
                    }
                    .build()
            )
        }
        // The summary row is still shown with zero totals; only the placeholder is extra.
        if (items.isEmpty()) {
            adapter.add(
                EmptyItem("暂无数据", "").style {
                    it.image().isGone = false
                    it.image().setImageResource(R.mipmap.empty)
                    it.message().background = null
                    it.title().setTextColor(ColorUtils.getColor(R.color.muted))
                }.build()
            )
        }
        adapter.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The launching intent must carry a Date under "date", or this cast throws.
        date = intent.getSerializableExtra("date") as Date
        title = ""
        intent.putExtra("title", "微信收款二级列表")
        adapter.attach(binding.recycler)
        loadOrders()
    }

    /**
     * Field names map to the snake_case keys of the orders response; create_at is read through
     * DateSerializer.
     */
    @KSerializable
    data class Item(
        @SerialName("out_trade_no")
        val outTradeNo: String,
        @SerialName("buyer")
        val buyer: Buyer,
        @SerialName("amount")
        val amount: Double,
        @SerialName("trade")
        val trade: Trade,
        @KSerializable(DateSerializer::class)
        @SerialName("create_at")
        val createAt: Date,
    ) : Serializable

    /**
     * Only uid is used by this screen, to tell members from walk-in customers.
     */
    @KSerializable
    data class Buyer(
        @SerialName("open_id")
        val openId: String,
        @SerialName("union_id")
        val unionId: String,
        @SerialName("uid")
        val uid: Int,
        @SerialName("phone_number")
        val phoneNumber: String,
        @SerialName("real_name")
        val realName: String,
    ) : Serializable

    @KSerializable
    data class Trade(
        @SerialName("transaction_id")
        val transactionId: String,
    ) : Serializable


}
