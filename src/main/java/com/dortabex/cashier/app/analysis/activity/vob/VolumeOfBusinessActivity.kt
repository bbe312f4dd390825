/*
 * Shows a month's turnover. Each time the screen resumes, it asks the server for that month's
 * daily bill totals, decodes them into items and redraws the list: a header with the month's
 * totals, then one cell per day. Tapping the month label opens a picker of the last twelve months,
 * which changes currentDate and reloads. currentDate is the state shared by the picker, the loader
 * and the renderer.
 */
package com.dortabex.cashier.app.analysis.activity.vob

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.VOBListActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateSerializer
import com.fenbenor.extension.format
import com.dortabex.cashier.extension.formatMoney
import com.dortabex.cashier.extension.openActivity
import com.dortabex.cashier.extension.toTimestamp
import com.dortabex.cashier.application.BaseActivity
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ld.ActivityAccountSettingBinding
import nd.AlertDialogBuilder
import od.BalanceCell
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import rd.ApiJson
import rd.ApiRequest
import summary.SummaryHeader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class VolumeOfBusinessActivity : BaseActivity() {

  lateinit var binding: ActivityAccountSettingBinding

  private var headerViews: SummaryHeader.Views? = null
  /**
   * Selected month. Any day inside it works, because loadBills moves it to the 1st at 00:00:00
   * before sending the timestamp.
   */
  private var currentDate = Calendar.getInstance(Locale.CHINA)
  private var items = emptyList<Item>()

  @Serializable
  private data class Item(
    @Serializable(with = DateSerializer::class) val date: Date,
    val amount: Double,
    @SerialName("dc_amount") val dcAmount: Double,
    val count: Int
  )

  private val adapter = ItemAdapter()

  private fun showMonthPicker() {
    val calendar = Calendar.getInstance()
    val picker = AlertDialogBuilder(this)
    // generate last 12 months
    for (i in 0 until 12) {
      // The first entry is the current month, and each later pass steps back one month, so i = 3
      // is labelled three months ago.
      if (i > 0) calendar.add(Calendar.MONTH, -1)
      picker.item(calendar.time.format("yyyy年 MM月")) {
        // This builds a fresh calendar instead of reusing the loop's one, which has already moved
        // to the oldest month by the time an entry is tapped. The captured i gives the offset.
        currentDate = Calendar.getInstance()
        currentDate.add(Calendar.MONTH, -i)
        loadBills()
      }
    }
    picker.build().show()
  }

  @SuppressLint("SimpleDateFormat")
  private fun loadBills(){
    currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), 1, 0, 0, 0)
    // The HUD is dismissed first in the callback, so it closes on both success and failure.
    val loading = KProgressHUD(this).show()
    ApiRequest("analysis/bills/month")
      .param("at", currentDate.time.toTimestamp().toString())
      .send {
        loading.dismiss()
        // If decoding fails, the list is cleared and redrawn for the selected month.
        runCatching {
          // A null reply is decoded as an empty string.
          items = ApiJson.decode(ListSerializer(Item.serializer()), it.orEmpty())
          renderList()
        }.onFailure { _ ->
          items = emptyList()
          renderList()
          // A null reply was already reported by ApiRequest's alert.
          if (it != null) Toast.makeText(this@VolumeOfBusinessActivity, "加载失败", Toast.LENGTH_SHORT).show()
        }
      }
  }

  @SuppressLint("SimpleDateFormat")
  private fun renderList() {
    adapter.clear()

    adapter.add(SummaryHeader().bind { ids ->
      headerViews = ids
      ids.monthView().text = SimpleDateFormat("yyyy年MM月 >").format(currentDate.time)
      ids.monthView().setOnClickListener { showMonthPicker() }
      // These totals are summed over all of the month's items, so with no items they show zero.
      ids.amountView().text = items.sumOf { it.amount }.formatMoney()
      ids.countView().text = items.sumOf { it.count }.toString()
      ids.dcAmountView().text = items.sumOf { it.dcAmount }.formatMoney()
    }.build())

    // Today and yesterday are matched on month and day text only, so the year is not compared.
    val today = Calendar.getInstance(Locale.CHINA).time.format("MM月dd日")
    val yesterday = Calendar.getInstance(Locale.CHINA).run {
      add(Calendar.DAY_OF_MONTH, -1)
      time.format("MM月dd日")
    }
    items.forEach { item ->
      var date = item.date.format("MM月dd日")
      when(date){
        today -> date = "今日"
        yesterday -> date = "昨日"
      }
      adapter.add(SpacerItem(date).build())
      adapter.add(BalanceCell(
        item.amount.formatMoney(),
        "耗卡${item.dcAmount.formatMoney()}，开单${item.count}笔"
      ).configure { ids ->
        ids.titleView().textSize = 28f
        ids.guideView().visibility = View.GONE
      }.also { cell ->
        if(item.amount > 0 || item.dcAmount > 0){
          cell.onClick {
            openActivity(
              Intent(this, VOBListActivity::class.java)
                .putExtra("date", item.date)
            )
          }
        }
      }.build())
    }
    // Shown only when decoding failed or the month has no rows. The header above still shows zero
    // totals.
    if(items.isEmpty()){
      adapter.add(EmptyItem("暂无数据", "").bind {
        it.image().visibility = View.VISIBLE
        it.image().setImageResource(R.mipmap.empty)
        it.container().background = null
        it.title().setTextColor(ColorUtils.getColor(R.color.muted))
      }.build())
    }
    // A blank spacer of height 66 ends every list, including the empty one.
    adapter.add(SpacerItem(" ").height(66f).build())
    adapter.reload()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityAccountSettingBinding.inflate(layoutInflater)
    setContentView(binding.root)
    title = "营业额"
    intent.putExtra("title", title.toString())

    adapter.attachTo(binding.recycler)
  }

  override fun onResume() {
    super.onResume()
    // The data reloads on every resume, for example when returning from VOBListActivity, so the
    // selected month is fetched again.
    loadBills()
  }
}
