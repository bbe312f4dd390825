/*
 * Shows one day's collection totals by pay type and lets the user drill into a single cashier.
 * startDate comes from the date picker. updateDateRange snaps it to midnight and sets endDate to
 * the next midnight. loadSummary fetches per-cashier, per-pay-type rows for that window.
 * renderList groups those rows into one line per pay type. Tapping a line opens a dialog of
 * cashiers, and choosing one starts CCListSubActivity with a filter, a cashier and a pay type item
 * built from that row. loadSummary calls updateDateRange itself, so every request uses a
 * normalized day.
 */
package com.dortabex.cashier.app.manage.bill_check

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import com.dortabex.cashier.application.BaseActivity
import billcheck.Cashier
import billcheck.FilterParam
import billcheck.PayTypeItem
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.extension.ActivityExtensions
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.ViewExtensions
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import databinding.ActivityCashierCheckBinding
import nd.AlertDialogBuilder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import picker.DatePickerBuilder
import lc.ActionItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CashierCheckActivity : BaseActivity() {
    lateinit var binding: ActivityCashierCheckBinding

    private val adapter = ItemAdapter()
    private var items = emptyList<Item>()

    /**
     * startDate starts as the current moment and is normalized on the first load. endDate is only
     * ever derived from startDate.
     */
    private var startDate = Date()
    private var endDate = Date()

    /**
     * Calendar.getInstance uses the device's default time zone; the locale does not change it. For
     * example, a startDate of 14:35 becomes 00:00:00.000 that day, and endDate becomes 00:00 the
     * next day.
     */
    private fun updateDateRange() {
        val c = Calendar.getInstance(Locale.CHINA)
        c.time = startDate
        c.set(
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH),
            0, 0, 0
        )
        // set(year, month, day, h, m, s) leaves milliseconds untouched, so without this line the
        // original milliseconds would leak into both bounds.
        c.set(Calendar.MILLISECOND, 0)

        startDate = c.time

        // Adding to DATE rolls months and years over, so 31 December gives 1 January as the end.
        c.add(Calendar.DATE, +1)
        endDate = c.time
    }

    private fun loadSummary() {
        updateDateRange()

        val hud = KProgressHUD(this).show()
        ApiRequest("analysis/cashier/pay_type/summary")
            .param("start", DateFormatter.toUnixTime(startDate).toString())
            .param("end", DateFormatter.toUnixTime(endDate).toString())
            .get { json ->
                hud.dismiss()
                // A null response returns quietly and leaves the previous items on screen.
                json ?: return@get

                runCatching {
                    // If decoding fails, the error dialog is shown and the list is not redrawn.
                    items = ApiJson.decode(ListSerializer(Item.serializer()), json)
                    LogUtils.i(items)
                    renderList()
                }.onFailure {
                    DialogHelper.showError(it.localizedMessage)
                }
            }
    }

    private fun showDatePicker() {
        val d = Calendar.getInstance(Locale.CHINA)
        d.time = startDate

        // The selectable range runs from one year before now up to now, measured from the current
        // time and not from startDate.
        val d1 = Calendar.getInstance(Locale.CHINA)
        d1.add(Calendar.YEAR, -1)
        val d2 = Calendar.getInstance(Locale.CHINA)

        // The picked date is stored as is. The label only shows the day, and loadSummary
        // normalizes the time before the request.
        DatePickerBuilder(this) { date, _ ->
            startDate = date
            updateDateLabel()

            loadSummary()
        }.setDate(d)
            .setRange(d1, d2)
            .build()
            .show()
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateDateLabel() {
        binding.buttonRecyclerBtn.text = SimpleDateFormat("yyyy年MM月dd日 >").format(startDate)
    }

    private fun renderList() {
        adapter.clear()
        adapter.add(SpacerItem().build())
        // groupBy keeps the order in which each payTypeId first appears and never makes an empty
        // group, so first() always has an element.
        val group = items.groupBy {
            it.payTypeId
        }

        for (i in group) {
            adapter.add(
                BalanceItemRow(
                    i.value.first().name, (if (i.key in listOf(5, 7)) {
                        val n = i.value.sumOf { it.count }
                        "${n}单"
                    } else {
                        MoneyFormat2.format(
                            i.value.sumOf {
                                it.amount
                            }
                        )
                    })
                ).onClick {
                    val t = AlertDialogBuilder(this).title(i.value.first().name)
                    for (j in i.value) {
                        // Each dialog entry is one cashier's row for this pay type, formatted with
                        // the same count-or-amount rule as the group line.
                        val str = j.cashier + "  " + (if (j.payTypeId in listOf(5, 7)) {
                            "${j.count}单"
                        } else {
                            MoneyFormat2.format(j.amount)
                        })
                        t.addItem(str) {
                            // The filter carries this cashier, this pay type and the current day
                            // window. The PayTypeItem carries only this cashier's amount and
                            // count, which the sub screen shows in its header.
                            val ii = Intent(this, CCListSubActivity::class.java)
                                .putExtra(
                                    "param", FilterParam(
                                        j.cashierId,
                                        j.payTypeId,
                                        0,
                                        startDate, endDate
                                    )
                                )
                                .putExtra(
                                    "cashier",
                                    Cashier(j.cashierId, j.cashier)
                                )
                                .putExtra(
                                    "item", PayTypeItem(
                                        j.payTypeId, j.name,
                                        j.amount, j.count
                                    )
                                )
                            ActivityExtensions.start(this, ii)
                        }
                    }
                    t.create().show()
                }.build()
            )
        }

        // The placeholder is added after the leading spacer, only when the server returned no rows
        // at all.
        if (items.isEmpty()) {
            adapter.add(
                ActionItem("暂无数据", 280).build()
            )
        }

        adapter.add(SpacerItem(" ").height(66f).build())

        adapter.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCashierCheckBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "收款核对"
        intent.putExtra("title", title)

        ViewExtensions.applyStyle(binding.buttonRecyclerBtn, true)

        binding.buttonRecyclerBtn.setOnClickListener {
            showDatePicker()
        }

        adapter.attach(binding.buttonRecyclerRecycler)

        // The label is set before the first load, so it shows today's date from the initial
        // startDate.
        updateDateLabel()
        loadSummary()
    }

    /**
     * One row per cashier per pay type. The SerialName annotations map the snake_case JSON keys to
     * these properties.
     */
    @Serializable
    private data class Item(
        @SerialName("pay_type_id")
        val payTypeId: Int,
        val name: String,
        val cashier: String,
        @SerialName("cashier_id")
        val cashierId: Int,
        val amount: Double,
        val count: Int
    )
}
