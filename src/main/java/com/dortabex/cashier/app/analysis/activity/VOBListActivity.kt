/*
 * Shows one day's bills for the active shop. Each time the screen resumes, it requests
 * "analysis/bills" with the shop id and the date from the intent, then decodes the reply into Item
 * rows. It stores them in items and has render rebuild the adapter. The adapter gets a summary
 * row, a spacer, one row per bill and, when there are none, an empty placeholder. Tapping a bill
 * opens TicketActivity with that bill's openBid.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.DateSerializer
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.application.BaseActivity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ld.ActivityAccountSettingBinding
import od.BillItemView
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import rd.ApiJson
import rd.ApiRequest
import com.fenbenor.data.ShopRepository
import va.SummaryItem
import com.dortabex.cashier.app.shop.model.ShopCate as CardType
import java.util.Date

class VOBListActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding

    private var date: Date = Date()
    private val adapter = ItemAdapter()
    /**
     * Holds the last list that decoded successfully and starts empty; render reads it from both
     * the summary binder and the per-bill rows, so loadBills assigns it before calling render.
     */
    private var items: List<Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The caller must pass a Date under "date"; if the extra is missing or of another type,
        // this cast throws and the screen fails to open.
        date = intent.getSerializableExtra("date") as Date
        title = ""
        intent.putExtra("title", "营业额列表")
        adapter.attachTo(binding.recycler)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume, not only in onCreate, refreshes the list when the user comes
        // back from a ticket opened from this screen.
        loadBills()
    }

    private fun loadBills() {
        val hud = KProgressHUD(this).show()
        // When no shop is active the request still goes out, with sid sent as "0".
        ApiRequest("analysis/bills")
            .param("sid", (ShopRepository.activeShop?.sid ?: 0).toString())
            .param("date", DateFormatter.toParam(date))
            .send { response: String? ->
                hud.dismiss()
                // On a null or malformed response, items keeps its previous value and render is
                // skipped, so the old list stays on screen. A null response was already reported by
                // ApiRequest's alert; a malformed one is reported by a toast.
                runCatching {
                    items = ApiJson.decode(ListSerializer(Item.serializer()), response ?: "")
                    render()
                }.onFailure {
                    if (response != null)
                        Toast.makeText(this@VOBListActivity, it.message ?: "加载失败", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * 渲染页面
     */
    @SuppressLint("SetTextI18n")
    private fun render() {
        // Clearing first matters because render runs after every load; without it, each resume
        // would append a second copy of all rows.
        adapter.clear()

        // 总结
        adapter.add(SummaryItem().onBind { view ->
            view.dateText().text = DateFormatter.toDayText(date)
            view.countText().text = "${items.size}单"
            // Cash takes away the card share from each bill's total. For bills (payFees 100,
            // memberCardFees 30) and (50, 0), cash is 120 and card is 30.
            view.cashText().text = "现金业绩：${MoneyFormat2.format(items.sumByDouble { it.payFees - it.memberCardFees })}"
            view.cardText().text = "划卡业绩：${MoneyFormat2.format(items.sumByDouble { it.memberCardFees })}"
        }.build())

        // 分割线
        adapter.add(SpacerItem().build())

        // 开单信息
        val count = items.size
        // Rows are numbered count - index, so the first bill in the reply gets the highest number.
        // With three bills they read 3, 2, 1.
        for ((index, item) in items.withIndex()) {
            adapter.add(
                BillItemView(
                    "${count - index} ➤ ${item.realName}", DateFormatter.toTimeText(item.at)
                ).onBind { view ->
                    // 样式设置
                    // 取消头像
                    view.avatar().visibility = View.GONE
                    // 加粗人名
                    view.title().typeface = Typeface.DEFAULT_BOLD
                    // 设置高度
                    view.container().layoutParams.height = SizeUtils.dp2px(64f)
                    // 获取现金业绩字符串
                    val cashStr = item.payFees.minus(item.memberCardFees).let { MoneyFormat2.format(it) }
                    // 获取付款方式字符串
                    val methodStr = "\n" + if (item.memberCardFees > 0)
                        "💳-${MoneyFormat2.format(item.memberCardFees)}"
                    else
                        CardType.fromValue(item.sellTypeId)?.displayName ?: ""

                    // The text is the cash amount, then a newline and the payment part. That part
                    // shows the card amount after 💳 when memberCardFees > 0. Otherwise it shows
                    // the sell type's display name, or nothing if fromValue finds no match. Spans
                    // split at cashStr.length: the cash part is text-coloured at 20dp and the
                    // rest, newline included, is muted at 14dp.
                    SpannableString(cashStr + methodStr).apply {
                        setSpan(
                            ForegroundColorSpan(ColorUtils.color(R.color.text)),
                            0,
                            cashStr.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            AbsoluteSizeSpan(SizeUtils.dp2px(20f)),
                            0,
                            cashStr.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            ForegroundColorSpan(ColorUtils.color(R.color.muted)),
                            cashStr.length,
                            (cashStr + methodStr).length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        setSpan(
                            AbsoluteSizeSpan(SizeUtils.dp2px(14f)),
                            cashStr.length,
                            (cashStr + methodStr).length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        view.title().text = this
                    }
                }.onClick {
                    // 点击事件
                    launch(
                        this,
                        Intent(
                            this,
                            TicketActivity::class.java
                        ).putExtra("tid", item.openBid)
                    )
                }.build()
            )
        }

        // The placeholder comes after the summary and spacer, so an empty day still shows the
        // summary with "0单" and zero amounts.
        if (items.isEmpty()) {
            adapter.add(EmptyItem("暂无数据", "").style { view ->
                view.image().visibility = View.VISIBLE
                view.image().setImageResource(R.mipmap.empty)
                view.container().background = null
                view.message().setTextColor(ColorUtils.textColor(R.color.muted))
            }.build())
        }
        // Rows are only added above; refresh is called once at the end, after the whole list is
        // built.
        adapter.refresh()
    }

    /**
     * Maps the snake_case JSON keys to fields, with at decoded by DateSerializer. No field has a
     * default, so a reply missing any key fails to decode and takes the toast path in loadBills.
     */
    @Serializable
    data class Item(
        val bid: Int,

        @SerialName("open_bid")
        val openBid: String,
        @SerialName("pay_fees")
        val payFees: Double,
        @SerialName("real_name")
        val realName: String,
        @SerialName("member_card_fees")
        val memberCardFees: Double,
        @SerialName("sell_type_id")
        val sellTypeId: Int,
        @Serializable(with = DateSerializer::class)
        val at: Date
    ) {
        companion object
    }
}
