/*
 * Shows, for one chosen day, how much stored-value and count-based card usage was recorded per
 * card type, and lets the user drill down to one cashier's entries. onCreate sets the date label
 * and calls loadSummary. A date picked in showDatePicker replaces startDate and triggers another
 * load. loadSummary normalizes startDate and endDate to a one-day window, fetches and decodes the
 * list into items, and bindItems rebuilds the adapter from it. Tapping a row opens a dialog with
 * one entry per cashier, and choosing an entry starts EDCCListSubActivity with that item and the
 * current date window.
 */
package com.dortabex.cashier.app.manage.bill_check

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import rd.ApiJson
import rd.ApiRequest
import com.dortabex.cashier.application.BaseActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.extension.applyButtonStyle
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.extension.toMoneyString
import com.dortabex.cashier.extension.toTimestamp
import databinding.ExpendDebitCardCheckBinding
import nd.AlertDialogBuilder
import lc.ActionItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import billcheck.Cashier
import billcheck.ExpendItem
import billcheck.FilterParam
import picker.DatePickerBuilder
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import card.CardType

class ExpendDebitCardCheckActivity : BaseActivity() {
    @Serializable
    data class Item(
        @SerialName("is_debit_card")
        val isDebitCard: Boolean,
        @SerialName("sell_type_id")
        val sellTypeId: Int,
        @SerialName("name")
        val name: String,
        @SerialName("cashier")
        val cashier: String,
        @SerialName("cashier_id")
        val cashierId: Int,
        @SerialName("amount")
        val amount: Double,
        @SerialName("count")
        val count: Int
    ) {
        /**
         * Debit-card entries show their amount as money; the others show their count with a unit
         * picked by whether sellTypeId equals CardType.Redeem.id, the same rule bindItems uses for
         * group totals.
         */
        fun getDisplayText(): String {
            return if (isDebitCard) {
                amount.toMoneyString()
            } else {
                if (sellTypeId == CardType.Redeem.id) {
                    "${count}个"
                } else {
                    "${count}次"
                }
            }
        }
    }

    /**
     * Assigned in onCreate before any other use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ExpendDebitCardCheckBinding
    private val adapter = ItemAdapter()
    /**
     * Holds the last decoded response; each load replaces it wholesale, and bindItems only reads
     * it.
     */
    private var items: List<Item> = emptyList()
    /**
     * Starts as the current moment and is truncated to midnight by updateDateRange on the first
     * load.
     */
    private var startDate: Date = Date()
    /**
     * Always recomputed by updateDateRange as the midnight following startDate, so the window is
     * one whole day.
     */
    private var endDate: Date = Date()
    /**
     * Truncates startDate to local midnight and sets endDate one day later; for example
     * 15:42:10.123 on some day becomes 00:00:00.000 that day, and endDate becomes 00:00:00.000 the
     * next day. The indexed set clears hour, minute and second, so milliseconds are cleared
     * separately. add(DATE, 1) rolls over month and year ends.
     */
    private fun updateDateRange() {
        val cal = Calendar.getInstance(Locale.CHINA)
        cal.time = startDate
        cal[cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DATE], 0, 0] = 0
        cal[Calendar.MILLISECOND] = 0
        startDate = cal.time
        cal.add(Calendar.DATE, 1)
        endDate = cal.time
    }

    private fun loadSummary() {
        // Runs before the request so a date from the picker, which may carry a time of day, is
        // sent as a whole-day range.
        updateDateRange()
        val loading = KProgressHUD(this).show()
        ApiRequest("analysis/cashier/expend/debit_card/summary")
            .param("start", startDate.toTimestamp().toString())
            .param("end", endDate.toTimestamp().toString())
            .fetch {
                // The HUD is dismissed before parsing, so it also closes when decoding fails.
                loading.dismiss()
                // If decoding fails, including a null response decoded as an empty string, items
                // and the list are cleared and a message is shown.
                runCatching {
                    items = ApiJson.decode(ListSerializer(Item.serializer()), it ?: "")
                    bindItems()
                }.onFailure {
                    items = emptyList()
                    bindItems()
                    Toast.makeText(this@ExpendDebitCardCheckActivity, "加载失败", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Opens at startDate and limits picking to between one year ago and now; a pick updates the
     * label and reloads.
     */
    private fun showDatePicker() {
        val currentCalendar = Calendar.getInstance(Locale.CHINA)
        currentCalendar.time = startDate
        val minCal = Calendar.getInstance(Locale.CHINA)
        minCal.add(Calendar.YEAR, -1)
        val builder = DatePickerBuilder(this) { date, _ ->
            startDate = date
            updateDateLabel()
            loadSummary()
        }
            .setDate(currentCalendar)
            .setRange(minCal, Calendar.getInstance(Locale.CHINA))
        builder.build()
            .show()
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateDateLabel() {
        // Only startDate is shown, since endDate always follows it by one day.
        binding.buttonRecyclerBtn.text = SimpleDateFormat("yyyy年MM月dd日 >").format(startDate)
    }

    /**
     * Rebuilds the whole list: a spacer, one row per debit-card sellTypeId with the summed amount,
     * another spacer, one row per other sellTypeId with the summed count, a placeholder when
     * empty, and a 66-high bottom spacer. groupBy keeps first-appearance order, and each row's
     * name comes from the group's first item. For example, debit items of one type with amounts
     * 10.5 and 4.5 give a single row showing 15.0 as money.
     */
    private fun bindItems() {
        adapter.clear()
        adapter.add(SpacerItem().build())
        val debitCardItems = items.filter { it.isDebitCard }.groupBy { it.sellTypeId }
        for ((_, group) in debitCardItems) {
            val name = group.first().name
            val amount = group.sumOf { it.amount }
            adapter.add(
                BalanceItemRow(
                    name,
                    amount.toMoneyString()
                ).onClick { view ->
                    openDebitGroup(group)
                }.build()
            )
        }
        adapter.add(SpacerItem().build())
        val nonDebitCardItems = items.filter { !it.isDebitCard }.groupBy { it.sellTypeId }
        for ((type, group) in nonDebitCardItems) {
            val name = group.first().name
            val countVal = group.sumOf { it.count }
            // Every item in a group shares sellTypeId, so checking the first item picks the unit
            // for all of them.
            val unit = if (group.first().sellTypeId == CardType.Redeem.id) {
                "个"
            } else {
                "次"
            }
            adapter.add(
                BalanceItemRow(
                    name,
                    "${countVal}$unit"
                ).onClick { view ->
                    openCashGroup(group)
                }.build()
            )
        }
        // The placeholder appears only when there are no items at all.
        if (items.isEmpty()) {
            adapter.add(ActionItem("暂无数据", 280).build())
        }
        adapter.add(SpacerItem(" ").setHeight(66f).build())

        adapter.refresh()
    }

    /**
     * Each dialog entry carries the item, the cashier, and a FilterParam holding cashierId,
     * sellTypeId, and the startDate and endDate in effect when the entry is chosen.
     */
    private fun openCashGroup(group: List<Item>) {
        val builder = AlertDialogBuilder(this)
            .setTitle(group.first().name)
        group.forEach { item ->
            builder.addItem("${item.cashier}  ${item.getDisplayText()}") {
                val detailIntent = Intent(this, EDCCListSubActivity::class.java)
                detailIntent.putExtra(
                    "item",
                    ExpendItem(
                        item.isDebitCard,
                        item.sellTypeId,
                        item.name,
                        item.amount,
                        item.count
                    )
                )
                detailIntent.putExtra("cashier", Cashier(item.cashierId, item.cashier))
                detailIntent.putExtra(
                    "param",
                    FilterParam(
                        item.cashierId,
                        0,
                        item.sellTypeId,
                        startDate,
                        endDate
                    )
                )
                openActivity(detailIntent)
            }
        }
        builder.create().show()
    }

    /**
     * Sends the same extras as openCashGroup; its entries show money amounts because
     * getDisplayText checks isDebitCard.
     */
    private fun openDebitGroup(group: List<Item>) {
        val builder = AlertDialogBuilder(this)
            .setTitle(group.first().name)
        group.forEach { item ->
            builder.addItem("${item.cashier}  ${item.getDisplayText()}") {
                val detailIntent = Intent(this, EDCCListSubActivity::class.java)
                detailIntent.putExtra(
                    "item",
                    ExpendItem(
                        item.isDebitCard,
                        item.sellTypeId,
                        item.name,
                        item.amount,
                        item.count
                    )
                )
                detailIntent.putExtra("cashier", Cashier(item.cashierId, item.cashier))
                detailIntent.putExtra(
                    "param",
                    FilterParam(
                        item.cashierId,
                        0,
                        item.sellTypeId,
                        startDate,
                        endDate
                    )
                )
                openActivity(detailIntent)
            }
        }
        builder.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ExpendDebitCardCheckBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle("耗卡核对")
        // Writes the title just set into this activity's own launching intent under "title".
        intent.putExtra("title", title)
        binding.buttonRecyclerBtn.applyButtonStyle(true)
        binding.buttonRecyclerBtn.setOnClickListener {
            showDatePicker()
        }
        // Setup RecyclerView
        adapter.attachTo(binding.buttonRecyclerRecycler)
        // The adapter is attached before the first load, so the rows built by bindItems are
        // displayed.
        updateDateLabel()
        loadSummary()
    }

}
