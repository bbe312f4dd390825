/*
 * Lists the current shop's unpaid bills, grouped by each bill's shopId, with groups ordered by
 * descending total. Each group sits under a spacer labeled with the shop name from shopAccounts,
 * or "未知" when none is found. The first onResume loads the bills on a background HandlerThread and
 * then builds the list on the main thread. Tapping a bill opens its electronic ticket in
 * BrowserActivity.
 */
package com.dortabex.cashier.app.analysis.activity.balance

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.data.Bills
import com.dortabex.cashier.data.ShopAccounts
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.start
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import lc.ActionItem
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import session.AppSession
import java.math.BigDecimal

class ShopBalanceArrearsActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding

    private val adapter = ItemAdapter()

    /**
     * Empty until loadArrears runs. refresh also uses it to tell whether data is loaded, so an
     * empty result makes every resume load again.
     */
    private var groups = emptyList<Pair<Int, List<Bills.Bill>>>()
    private val shops = mutableMapOf<Int, ShopAccounts.ShopAccount?>()

    //1. 列出所有未结单
    private fun loadArrears() {
        val bills = CApp.instance.bills().list(AppSession.get().currentShop().shopId())
        val data = mutableMapOf<Int, MutableList<Bills.Bill>>()
        bills.forEach { bill ->
            val group = data.getOrPut(bill.shopId()) { mutableListOf() }
            group += bill
        }
        // The comparator puts b before a, which sorts descending. Example: groups totaling 30 and
        // 120 show the 120 group first.
        groups = data.toList().sortedWith { a, b ->
            b.second.map { it.amount() }
                .fold(BigDecimal.valueOf(0)) { a, b -> a + b }.compareTo(
                    a.second.map { it.amount() }.fold(BigDecimal.valueOf(0)) { a, b -> a + b })
        }

        //暖缓存
        groups.forEach {
            // The shop lookups run here on the worker thread, so buildArrearsList only reads the
            // shops map on the main thread.
            shops[it.first] = CApp.instance.shopAccounts().get(it.first)
        }
    }

    //2. 建立列表
    private fun buildArrearsList() {
        adapter.clear()
        if (groups.isEmpty()) {
            adapter.add(SpacerItem().build())
            adapter.add(ActionItem("暂无结余", 120).build())

            return
        }
        groups.forEach {
            val shop = shops[it.first]

            // The spacer's label serves as the group's header.
            adapter.add(SpacerItem(shop?.shopName() ?: "未知").build())

            it.second.forEach { note ->
                adapter.add(
                    BalanceItemRow(
                        "欠款：${note.amount().formatMoney()}",
                        "电子票据"
                    ).onClick { this@ShopBalanceArrearsActivity.openTicket(this, note) }.build()
                )
            }
        }
        adapter.notifyChanged()
    }

    private fun openTicket(activity: ShopBalanceArrearsActivity, bill: Bills.Bill) {
        // The ticket page is chosen by the bill's openBid.
        start(activity, Intent(activity, BrowserActivity::class.java).putExtra("url", "https://app.example/ticket/${bill.openBid}"))
    }

    private fun refresh() {
        // Once groups holds data, later resumes rebuild from memory without reading the bills
        // again.
        if (groups.isNotEmpty()) {
            buildArrearsList()
        } else {
            val loadDlg = KProgressHUD(this).show().setLabel("计算中")
            // A new thread is started for each load and quit from the main-thread callback after
            // the list is built and the dialog is dismissed.
            val handlerThread = HandlerThread("Calculate").also { it.start() }
            val handler = Handler(handlerThread.looper)
            handler.post {
                loadArrears()
                // groups and shops are written on the worker thread and read only after this post
                // reaches the main thread.
                Handler(Looper.getMainLooper()).post {
                    buildArrearsList()
                    loadDlg.dismiss()
                    handlerThread.quit()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("未还款")
        intent.putExtra("title", title)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The list is not built here; onResume calls refresh, which fills it.
        adapter.attach(binding.recycler)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }
}
