/*
 * Shows the details of one fund flow, passed in as a serialized string in the "flow" intent extra.
 * onCreate parses it with the FundFlow parser and hands the result to renderDetail. renderDetail
 * adds a header cell with the amount and time, a section spacer, and one row per ticket. Bill
 * tickets open a browser screen, and other tickets appear as plain info cells.
 */
package com.dortabex.cashier.app.shop.fund

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import com.dortabex.cashier.R
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.application.BaseActivity
import kb.ViewHolder
import ld.ActivityAccountSettingBinding
import od.BalanceCell
import od.BalanceItemRow
import od.CellBinder
import od.InfoCell
import od.ItemAdapter
import od.SpacerItem
import rd.ApiJson
import rd.DialogHelper
import zc.FundPage

class FundFlowActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "账单详情"
        try {
            // A missing extra is parsed as an empty string. If parsing or rendering throws, the
            // exception is printed and its message is toasted; when parsing fails, the adapter is
            // never attached and the list stays empty.
            val flow = ApiJson.parse(FundPage.FundFlow.parser(), intent.getStringExtra("flow") ?: "")
            intent.putExtra("title", title.toString())
            adapter.attachTo(binding.recycler)
            renderDetail(flow)
        } catch (e: Exception) {
            e.printStackTrace()
            DialogHelper.showToast(e.localizedMessage)
        }
    }

    private fun renderDetail(flow: FundPage.FundFlow) {
        adapter.add(
            BalanceCell(MoneyFormat2.format(flow.amount), DateFormatter.format(flow.time))
                .icon(R.mipmap.fund_icon)
                .cellBinder(object : CellBinder {
                    // The binder looks up views by id inside the cell's item view to restyle the
                    // header: icon tint, a 24 text size, and a color chosen from the amount.
                    override fun bind(holder: ViewHolder, position: Int) {
                        val img =
                            holder.itemView.findViewById<ImageView>(R.id.cell_sub2_icon)
                        img.imageTintList =
                            ColorUtils.colorStateList(R.color.goldLight)
                        val txt =
                            holder.itemView.findViewById<TextView>(R.id.cell_sub2_title)
                        txt.textSize = 24f
                        // Only a strictly positive amount is shown in gold; for example, 0.0 and
                        // -5.0 both use the normal text color.
                        txt.setTextColor(
                            if (flow.amount > 0) ColorUtils.color(R.color.goldLight)
                            else ColorUtils.color(R.color.text)
                        )
                    }
                })
                .build()
        )

        adapter.add(SpacerItem("详细").build())

        // Tickets are added in the order the flow gives them, and only those of type "bill" get a
        // click target.
        flow.tickets.forEach { ticket ->
            if (ticket.type == "bill") {
                adapter.add(
                    BalanceItemRow(ticket.title, ticket.number)
                        .onClick {
                            // The browser address is built from the ticket number, so the number
                            // shown in the row and the page that opens share the same key.
                            startActivity(
                                Intent(this, BrowserActivity::class.java)
                                    .putExtra(
                                        "url",
                                        "https://cashier.example/ticket/${ticket.number}"
                                    ),
                                ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                            )
                        }
                        .build()
                )
            } else {
                // Any other type, including an empty one, becomes an info cell with no click
                // handler.
                adapter.add(InfoCell(ticket.title, ticket.number).build())
            }
        }
    }
}
