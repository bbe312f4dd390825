/*
 * Shows the unused card balances held at the current session's shop, for one card category taken
 * from the intent, grouped by shop account and ranked. onCreate reads the category and attaches
 * the adapter, and every onResume calls reload. When nothing is cached, reload runs the matching
 * load function on a background HandlerThread and then posts refreshList back to the main looper.
 * The load functions fill items and shopInfos, which refreshList reads to build shop headers and
 * card rows. Tapping a row selects a card in BalanceActions and opens CardRecordActivity.
 */
package com.dortabex.cashier.app.analysis.activity.balance

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.MemberData
import com.dortabex.cashier.data.ShopAccounts
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat
import com.dortabex.cashier.extension.launch

import com.dortabex.cashier.application.BaseActivity

import java.util.Date

import ld.ActivityAccountSettingBinding

import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem

import session.AppSession

import card.CardType

import kd.SessionManager.BalanceActions

import lc.ActionItem

class ShopBalanceNormalListActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    /**
     * Only a default; onCreate replaces it with the category from the intent before the first
     * reload.
     */
    private var cardCategory = CardType.DiscountCard
    private val adapter = ItemAdapter()
    /**
     * Each pair is a shop id and that shop's cards, in descending order of the category's total. A
     * load function writes it on the worker thread, and refreshList reads it on the main thread
     * after the load has finished.
     */
    private var items = emptyList<Pair<Int, List<MemberData.Card>>>()
    /**
     * Shop id to account, which may be null; refreshList then shows "未知". Entries are added or
     * overwritten, never removed.
     */
    private val shopInfos = mutableMapOf<Int, ShopAccounts.ShopAccount?>()

    /**
     * The comparator puts o2 before o1, so groups sort by total remaining in descending order. For
     * example, a shop whose cards have 3 and 5 remaining (8) comes before a shop with a single
     * card at 6.
     */
    private fun loadCountingCard() {
        items = CApp.db().cardDao().countingCards(
            AppSession.current().shop().shopId()
        ).groupBy { it.shopId }
            .toList()
            .sortedWith { o1, o2 ->
                o2.second.sumOf { it.remaining }.compareTo(o1.second.sumOf { it.remaining })
            }
        // Looks up every shop's account during the background load, so refreshList can name the
        // headers without a database call.
        items.forEach { shopInfos[it.first] = CApp.db().shopAccounts().get(it.first) }
    }

    /**
     * Uses the generic category query with the discount code, ranked by summed balance.
     */
    private fun loadDiscountCard() {
        items = CApp.db().cardDao().cardsOfCategory(
            AppSession.current().shop().shopId(),
            CardType.DiscountCard.code
        ).groupBy { it.shopId }
            .toList()
            .sortedWith { o1, o2 ->
                o2.second.sumOf { it.balance }.compareTo(o1.second.sumOf { it.balance })
            }
        items.forEach { shopInfos[it.first] = CApp.db().shopAccounts().get(it.first) }
    }

    private fun loadIntegralCard() {
        items = CApp.db().cardDao().integralCards(
            AppSession.current().shop().shopId()
        ).groupBy { it.shopId }
            .toList()
            .sortedWith { o1, o2 ->
                o2.second.sumOf { it.points }.compareTo(o1.second.sumOf { it.points })
            }
        // Logs the grouped list next to the DAO's integral summary; neither value is used
        // afterwards.
        LogUtils.i(items, CApp.db().cardDao().integralSummary(AppSession.current().shop().shopId()))
        items.forEach { shopInfos[it.first] = CApp.db().shopAccounts().get(it.first) }
    }

    /**
     * Ranked by summed balance, although refreshList shows each card's expiry date, not its
     * balance.
     */
    private fun loadPrerogativeCard() {
        items = CApp.db().cardDao().prerogativeCards(
            AppSession.current().shop().shopId()
        ).groupBy { it.shopId }
            .toList()
            .sortedWith { o1, o2 ->
                o2.second.sumOf { it.balance }.compareTo(o1.second.sumOf { it.balance })
            }
        items.forEach { shopInfos[it.first] = CApp.db().shopAccounts().get(it.first) }
    }

    private fun reload() {
        // if already have data, directly refresh list
        if (items.isNotEmpty()) {
            refreshList()
            return
        }
        // The HUD is shown on the main thread before the worker starts and is dismissed only in
        // the main-thread callback.
        val dlg = KProgressHUD(this@ShopBalanceNormalListActivity).show()
        dlg.setLabel("计算中")
        // A new thread is created for each reload that queries, and it is quit once the results
        // are shown.
        val t = HandlerThread("Calculate")
        t.start()
        val handler = Handler(t.looper)
        handler.post {
            // Any category without a branch loads nothing, so items stays empty and the empty
            // state appears.
            when (cardCategory) {
                CardType.CountingCard -> {
                    loadCountingCard()
                }
                CardType.TimeCard -> {
                    loadTimeCard()
                }
                CardType.DiscountCard -> {
                    loadDiscountCard()
                }
                CardType.SpecialPriceCard -> {
                    loadSpecialPriceCard()
                }
                CardType.PrerogativeCard -> {
                    loadPrerogativeCard()
                }
                CardType.IntegralCard -> {
                    loadIntegralCard()
                }
                else -> {}
            }
            // Adapter and dialog work goes back to the main looper. The list refreshes first, then
            // the HUD is dismissed, and last the worker thread quits.
            Handler(Looper.getMainLooper()).post {
                refreshList()
                dlg.dismiss()
                t.quit()
            }
        }
    }

    private fun refreshList() {
        adapter.clear()
        // With no groups, the list shows only a spacer and a "暂无结余" action row, and refreshList
        // returns without calling notifyDataSetChanged.
        if (items.isEmpty()) {
            adapter.add(SpacerItem().build())
            adapter.add(ActionItem("暂无结余", 120).build())
            return
        }
        when (cardCategory) {
            // Integral cards get a single row per shop, and that row shows the shop's total
            // points.
            CardType.IntegralCard -> {
                adapter.add(SpacerItem(cardCategory.displayName).build())
                items.forEach { g ->
                    adapter.add(
                        BalanceItemRow(
                            shopInfos[g.first]?.name ?: "未知", "${g.second.sumOf { it.points }}"
                        ).onClick {
                            // Opens the record screen for the first card of the shop's group only.
                            BalanceActions.select(g.second.first())
                            launch(CardRecordActivity::class.java)
                        }.build()
                    )
                }
            }
            else -> {
                // For the other categories, each shop gets a header row followed by one row per
                // card, in the card order that the query returned.
                items.forEach { g ->
                    adapter.add(SpacerItem(shopInfos[g.first]?.name ?: "未知").build())
                    g.second.forEach { mp ->
                        adapter.add(
                            when (cardCategory) {
                                CardType.CountingCard -> {
                                    BalanceItemRow(
                                        mp.name + "${mp.count}次卡", "${mp.remaining}次"
                                    )
                                }
                                CardType.TimeCard -> {
                                    BalanceItemRow(
                                        mp.name, mp.expireDate.let { DateFormatter.format(it) })
                                }
                                CardType.DiscountCard -> {
                                    BalanceItemRow(
                                        mp.name, MoneyFormat.format(mp.balance)
                                    )
                                }
                                CardType.SpecialPriceCard -> {
                                    BalanceItemRow(
                                        mp.name, MoneyFormat.format(mp.balance)
                                    )
                                }
                                CardType.PrerogativeCard -> {
                                    BalanceItemRow(
                                        mp.name, mp.expireDate.let { DateFormatter.format(it) })
                                }
                                else -> {
                                    // Any category not listed above gets a row with empty texts.
                                    BalanceItemRow(
                                        "", ""
                                    )
                                }
                            }.onClick {
                                BalanceActions.select(mp)
                                launch(CardRecordActivity::class.java)
                            }.build()
                        )
                    }
                }
            }
        }

        // Called once, after all rows have been added.
        adapter.notifyDataSetChanged()
    }

    /**
     * Same as the discount load, but with the special-price code.
     */
    private fun loadSpecialPriceCard() {
        items = CApp.db().cardDao().cardsOfCategory(
            AppSession.current().shop().shopId(),
            CardType.SpecialPriceCard.code
        ).groupBy { it.shopId }
            .toList()
            .sortedWith { o1, o2 ->
                o2.second.sumOf { it.balance }.compareTo(o1.second.sumOf { it.balance })
            }
        items.forEach { shopInfos[it.first] = CApp.db().shopAccounts().get(it.first) }
    }

    private fun loadTimeCard() {
        // Captured once so that every card's time left is measured from the same instant.
        val now = Date().time
        items = CApp.db().cardDao().timeCards(
            AppSession.current().shop().shopId()
        ).groupBy { it.shopId }
            .toList()
            .sortedWith { o1, o2 ->
                o2.second.sumOf { it.expireDate.time - now }.compareTo(o1.second.sumOf { it.expireDate.time - now })
            }
        items.forEach { shopInfos[it.first] = CApp.db().shopAccounts().get(it.first) }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to DiscountCard when the extra is missing or fromCode returns null for its
        // code.
        cardCategory =
            CardType.fromCode(intent.getIntExtra("category", CardType.DiscountCard.code)) ?: CardType.DiscountCard
        title = cardCategory.displayName + " 未消耗"
        // Writes the composed title back into the intent under "title".
        intent.putExtra("title", title)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The adapter is attached here, before onResume first calls reload.
        adapter.attach(binding.recycler)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, but after the first load items is cached, so coming back from
        // CardRecordActivity redraws without querying again.
        reload()
    }

}
