/*
 * Lists the bills behind one payment-type total for a cashier and date. onCreate reads operator,
 * total, uid, row and date from the intent and stops if any of them still holds its sentinel.
 * initList then titles the screen and attaches the adapter. loadBills fills the summary text and
 * fetches the bills into the adapter. Rows with a positive bid are tappable bill cells that open
 * TicketActivity; all other rows are plain text rows showing the buyer field.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import app.cashier.analysis.CashierAnalysis as ShopFlow
import app.adapter.BaseListAdapter
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.getColorStateList2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_ticket_stock.*

class FundFlowStockActivity : BaseActivity() {

    // These sentinels, an empty string or -1, mark a missing extra, and onCreate rejects them.
    private var operator: String = ""
    private var total: Double = -1.0
    private var uid: Int = -1
    // Index into ShopFlow.paymentTypes, used for the title, the summary and the request.
    private var row: Int = -1
    private var date: String = ""

    inner class StockBillAdapter : BaseListAdapter() {
        @SuppressLint("SetTextI18n")
        private fun bindBillCell(item: ShopFlow.StockBill, convertView: View?, parent: ViewGroup): View {
            var v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            // A recycled view may be a plain TextView from bindTextCell, which has no icon, so a
            // fresh cell is inflated instead.
            if (v.findViewById<View>(R.id.cell_link_icon) == null) {
                v = LayoutInflater.from(parent.context).inflate(R.layout.cell_link, parent, false)
            }
            val icon = v.findViewById<ImageView>(R.id.cell_link_icon)
            icon.setImageResource(R.mipmap.ticket)

            val title = v.findViewById<TextView>(R.id.cell_link_title)
            title.text = item.buyer
            val text = v.findViewById<TextView>(R.id.cell_link_detail)
            // Going through the Double's string keeps the printed decimal, so 12.5 stays 12.5
            // rather than becoming a long binary expansion.
            text.text = item.payFees.toString().toBigDecimal().toMoneyString()
            v.findViewById<TextView>(R.id.cell_link_detail).setTextColor(getColor2(ThemeManager.primaryColor))
            v.setOnClickListener {
                startActivity(Intent(this@FundFlowStockActivity, TicketActivity::class.java).putExtra("tid", item.uuid),
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this@FundFlowStockActivity).toBundle())
            }
            return v
        }

        fun setData(data: List<ShopFlow.StockBill>) {
            // Replaces the whole list; callers must call notifyDataSetChanged afterwards.
            items = data.toMutableList<Any>()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val bill = items[position] as ShopFlow.StockBill
            // A bid of zero or less marks a text row, whose buyer field holds the row text.
            if (bill.bid > 0) {
                return bindBillCell(bill, convertView, parent)
            }
            return bindTextCell(bill.buyer, convertView, parent)
        }

        private fun bindTextCell(buyer: String, convertView: View?, parent: ViewGroup): View {
            // Reuses the view only when it is already a TextView; a recycled bill cell is replaced
            // by a new TextView.
            val v = convertView as? TextView ?: TextView(parent.context)
            val margin = SizeUtils.dp2px(8f)
            v.text = buyer
            // With a margin of 8dp, the left padding is 16dp and the other sides 8dp, which
            // indents the text.
            v.setPadding(margin * 2, margin, margin, margin)
            v.textSize = 14f
            v.setTextColor(getColorStateList2(R.color.muted))
            v.setBackgroundColor(getColor2(R.color.background))
            return v
        }
    }

    private val adapter = StockBillAdapter()

    private fun loadBills() {

        // Needs row to be set by onCreate, and row must be a valid index into paymentTypes.
        ticket_stock_tip.text = "收银员：$operator" +
                "\n收款类型：${ShopFlow.paymentTypes[row]}" +
                "\n收款汇总：${total.toString().toBigDecimal().toMoneyString()}"
        ticket_stock_tip.setTextColor(getColor2(ThemeManager.primaryColor))

        ShopFlow.fetchStockBills(uid, date, row) { code, message, data ->
            if (code == 0) {
                adapter.setData(data)
                // On failure, the list keeps its previous content and an alert shows the message.
                adapter.notifyDataSetChanged()
            } else {
                DialogUtils.showAlert(this, message)
            }
        }
    }

    private fun initList() {
        title = ShopFlow.paymentTypes[row] + " 账单"
        val lv = ticket_stock_list
        lv.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ticket_stock)

        operator = intent.getStringExtra("operator") ?: ""
        total = intent.getDoubleExtra("total", -1.0)
        uid = intent.getIntExtra("uid", -1)
        row = intent.getIntExtra("row", -1)
        date = intent.getStringExtra("date") ?: ""

        // Any one sentinel blocks the screen; an intent total of exactly -1.0 counts as missing.
        if (uid < 0 || row == -1 || date == "" || operator == "" || total == -1.0) {
            LogUtils.d(uid, row, date, operator, total)
            // Confirming the dialog goes back; the early return skips the list setup and the title
            // extra.
            DialogUtils.showConfirm(this, "参数异常", { _, _ -> onBackPressed() })
            return
        }

        initList()
        loadBills()

        // The title was set by initList, so the extra holds the payment type label.
        intent.putExtra("title", title.toString())

    }

}
