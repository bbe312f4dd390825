/*
 * Lists today's bills for the signed-in user in the current shop, of one of three kinds picked by
 * the intent extra "c". onCreate checks the kind and then loads once through loadTickets, which
 * runs a database query and hands the result to renderTickets. renderTickets rebuilds every
 * adapter row, resolving member names through a per-activity cache. A billsChanged event schedules
 * a reload 500 ms later, and onDestroy removes that subscription.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.Bills
import com.dortabex.cashier.data.ShopAccounts
import com.dortabex.cashier.extension.colorOf
import com.dortabex.cashier.extension.colorStateListOf
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.formatTime
import com.dortabex.cashier.extension.launch
import rd.EventBus
import rd.Theme
import card.CardType
import ld.ActivityAccountSettingBinding
import od.BillItemView
import od.ItemAdapter
import od.SpacerItem
import session.AppSession
import java.util.Calendar
import java.util.Locale

class CashierDeskDataActivity : BaseActivity() {
    /**
     * The keys are the only accepted values of the "c" extra, and each value becomes the screen
     * title.
     */
    private val titles = mapOf(
        "money" to "今日我收的款",
        "bills" to "今日我开的单",
        "wasteMemberCard" to "今日我耗的卡",
    )
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    /**
     * Replaced wholesale by each load, and read only by renderTickets.
     */
    private var tickets = emptyList<Bills.Bill>()
    /**
     * Maps a memberId to its account and is filled lazily while rendering. Nothing in this class
     * clears it, so a name found once is reused for the life of the activity.
     */
    private var memberCache = mutableMapOf<Int, ShopAccounts.ShopAccount>()
    private var currentType = "bills"
    /**
     * Ignores the event's Bundle and posts loadTickets on the main looper after 500 ms, so the
     * query and the redraw run on the UI thread.
     */
    private val reloadListener: (Bundle?) -> Unit = {
        Handler(Looper.getMainLooper()).postDelayed({ loadTickets() }, 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes "", which is not a key in titles, so the activity exits.
        currentType = intent.getStringExtra("c") ?: ""
        if (!titles.containsKey(currentType)) {
            onBackPressed()
            // The return stops setup here, so no query runs and no subscription is made for an
            // unknown kind.
            return
        }

        title = titles[currentType]
        intent.putExtra("title", title.toString())
        binding.emptyText.setText("暂无票据")
        adapter.attach(binding.recycler)

        loadTickets()
        // The subscription is keyed by this activity; the unsubscribe in onDestroy uses the same
        // key.
        EventBus.subscribe(this, EventBus.billsChanged(), reloadListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.unsubscribe(this)
    }

    private fun loadTickets() {
        val session = AppSession.state()
        // Midnight today in the device's default time zone; for example, 15:42:10.123 becomes
        // 00:00:00.000 on the same day.
        val start = Calendar.getInstance(Locale.CHINA).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.time
        // All three queries take the same shop id, user id and start time, and only the kind of
        // bill differs.
        tickets = when (currentType) {
            "money" -> CApp.database().bills().collected(
                session.shop().id(),
                session.user().id(),
                start
            )

            "bills" -> CApp.database().bills().opened(
                session.shop().id(),
                session.user().id(),
                start
            )

            "wasteMemberCard" -> CApp.database().bills().cardConsumed(
                session.shop().id(),
                session.user().id(),
                start
            )

            else -> tickets
        }
        if (tickets.isNotEmpty()) {
            LogUtils.i(tickets[0].time)
        }
        renderTickets()
    }

    private fun renderTickets() {
        adapter.clear()
        adapter.add(SpacerItem().build())

        // The empty text shows when there are no bills, but the spacers are still added around the
        // empty list.
        binding.emptyText.visibility = if (tickets.isEmpty()) View.VISIBLE else View.GONE
        tickets.forEach { t ->
            val memberName = when {
                memberCache[t.memberId] != null -> memberCache[t.memberId]!!.name
                t.memberId == 0 -> "散客"
                else -> {
                    val account = CApp.database().accounts().get(t.memberId)
                    if (account != null) {
                        memberCache[t.memberId] = account
                        account.name
                    } else {
                        "未知"
                    }
                }
            }
            val row = BillItemView(
                memberName, formatTime(t.time)
            ).icon(R.mipmap.ticket)
                .onBind { holder ->
                    holder.icon().imageTintList = if (t.isCanceled) {
                        colorStateListOf(R.color.muted)
                    } else {
                        colorStateListOf(Theme.accentColor())
                    }

                    holder.content().typeface = Typeface.DEFAULT_BOLD
                    holder.container().layoutParams.height = SizeUtils.dp2px(64F)
                    // The amount not covered by card. For example, an amount of 100 with a
                    // cardAmount of 30 formats 70.
                    val money = formatMoney(t.amount - t.cardAmount)
                    // When part of the bill was paid by card, the second line shows the card icon
                    // and that part. Otherwise it shows the label for payType, or nothing if the
                    // code has no CardType.
                    val cType = if (t.cardAmount.toDouble() > 0) {
                        "💳-${formatMoney(t.cardAmount)}"
                    } else {
                        CardType.fromCode(t.payType)?.label ?: ""
                    }
                    val content = SpannableString(
                        "$money\n$cType"
                    )
                    // The first pair of spans covers only the money text, in text colour at 20 dp.
                    // The second pair runs from the newline to the end, muted at 14 dp. For
                    // example, a 5-character money string gives the ranges 0–5 and 5–end.
                    content.setSpan(
                        ForegroundColorSpan(colorOf(R.color.text)),
                        0,
                        money.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    content.setSpan(
                        AbsoluteSizeSpan(SizeUtils.dp2px(20F)),
                        0,
                        money.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    content.setSpan(
                        ForegroundColorSpan(colorOf(R.color.muted)),
                        money.length,
                        "$money\n$cType".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    content.setSpan(
                        AbsoluteSizeSpan(SizeUtils.dp2px(14F)),
                        money.length,
                        "$money\n$cType".length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    holder.content().text = content
                }
                .onClick {
                    // Opens the bill's TicketActivity, passing openBid as "tid".
                    launch(
                        Intent(
                            this@CashierDeskDataActivity, TicketActivity::class.java
                        ).putExtra("tid", t.openBid)
                    )
                }
                .build()
            adapter.add(row)
        }
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.refresh()
    }
}
