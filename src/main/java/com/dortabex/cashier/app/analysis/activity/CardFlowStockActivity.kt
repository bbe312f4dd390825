/*
 * Lists the stock bills for one cashier, card type row and date, all read from intent extras.
 * onCreate checks every extra, and if any is missing it shows a confirm dialog that backs out;
 * otherwise it sets the title and list, then fetches bills through
 * CashierAnalysis.fetchCardStockBills. The results go into StockBillAdapter, which draws each
 * entry as either a plain header text row or a clickable ticket row that opens TicketActivity with
 * the bill's uuid. Both row kinds share one recycling pool, so bindBill inflates a fresh cell
 * whenever it is handed a recycled text row.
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
import android.widget.ListView
import android.widget.TextView
import app.ui.ids.ViewIds
import app.cashier.analysis.CashierAnalysis
import app.adapter.BaseListAdapter
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.TicketActivity
import com.dortabex.cashier.application.BaseActivity
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import java.math.BigDecimal

class CardFlowStockActivity : BaseActivity() {

    /**
     * Declared inner so row clicks can use the activity as context and call its startActivity.
     */
    inner class StockBillAdapter : BaseListAdapter() {

        fun setData(data: List<CashierAnalysis.StockBill>) {
            // Items are copied into a new mutable list; the caller must call notifyDataSetChanged
            // afterwards, as loadBills does.
            this.items = data.toMutableList<Any>()
        }

        override fun getView(index: Int, cell: View?, viewGroup: ViewGroup): View {
            val item = this.items[index] as CashierAnalysis.StockBill
            // A bid above zero gives a ticket row; a bid of 0 or below gives a header row showing
            // only the buyer text.
            return if (item.bid > 0) {
                bindBill(item, cell, viewGroup)
            } else {
                bindText(item.buyer, cell, viewGroup)
            }
        }

        private fun bindText(text: String, cell: View?, viewGroup: ViewGroup): View {
            // A recycled view is reused only when it is already a TextView; anything else is
            // discarded for a new TextView.
            val c = cell as? TextView ?: TextView(viewGroup.context)
            val padding = SizeUtils.dp2px(8f)
            c.text = text
            // The left padding is twice the others: 8dp on top, right and bottom, 16dp on the
            // left.
            c.setPadding(padding * 2, padding, padding, padding)
            c.textSize = 14f
            c.setTextColor(com.dortabex.cashier.extension.getColorStateList(R.color.muted))
            c.setBackgroundColor(getColor2(R.color.background))

            return c
        }

        private fun bindBill(item: CashierAnalysis.StockBill, cell: View?, viewGroup: ViewGroup): View {
            // Get a new or recycled view of the cell layout. We take the
            // cell_link layout and inflate it.
            val cellView = cell
                    ?: LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_link, viewGroup, false)
            // A recycled text row has no icon, so a fresh cell is inflated instead.
            if (cellView.findViewById<View?>(R.id.cell_link_icon) == null) {
                return bindBill(item, null, viewGroup)
            }
            val icon = cellView.findViewById<ImageView>(R.id.cell_link_icon)
            icon.setImageResource(R.mipmap.ticket)
            val text = cellView.findViewById<TextView>(R.id.cell_link_title)
            text.text = item.buyer
            val price = cellView.findViewById<TextView>(R.id.cell_link_detail)
            val fees = item.payFees

            // Going through toString makes BigDecimal parse the decimal text, so a fee of 12.5
            // becomes exactly 12.5 rather than the double's binary expansion.
            price.text = BigDecimal(fees.toString()).toMoneyString()
            price.setTextColor(getColor2(ThemeManager.getPrimaryColor()))
            // The listener is set again on every bind, so a recycled cell opens the ticket of the
            // bill it now shows.
            cellView.setOnClickListener {

                val intent = Intent(this@CardFlowStockActivity, TicketActivity::class.java)
                        .putExtra("tid", item.uuid)
                val option = ActivityOptionsCompat.makeSceneTransitionAnimation(this@CardFlowStockActivity)
                startActivity(intent, option.toBundle())
            }
            // Return the view to be displayed.
            return cellView
        }
    }

    private val adapter = StockBillAdapter()

    /**
     * These defaults are sentinel values that onCreate rejects; in this class total is only read
     * for that check and the log.
     */
    private var uid = -1
    private var row = -1
    private var date = ""
    private var operator = ""
    private var total = -1.0

    @SuppressLint("SetTextI18n")
    private fun loadBills() {
        val tip = findViewById<TextView>(ViewIds.card_flow_stock_tip)
        // row indexes CashierAnalysis.cardTypes, so it must be a valid index there as well as not
        // -1.
        tip.text = "收银员：${operator}\n耗卡类型：${CashierAnalysis.cardTypes[row]}"

        findViewById<TextView>(ViewIds.card_flow_stock_tip).setTextColor(getColor2(ThemeManager.getPrimaryColor()))
        // On code 0 the adapter's items are replaced and the list redrawn; on any other code the
        // message is shown and the old rows stay.
        CashierAnalysis.fetchCardStockBills(uid, date, row) { code, msg, data ->
            if (code == 0) {
                this.adapter.setData(data)
                this.adapter.notifyDataSetChanged()
            } else {
                DialogUtils.showAlert(this, msg)
            }
        }
    }

    private fun setupList() {
        // Must run before onCreate copies the title into the intent, or the layout's default title
        // would be copied instead.
        title = "${CashierAnalysis.cardTypes[row]} 账单"
        val list = findViewById<ListView>(ViewIds.card_flow_stock_list)
        list.adapter = this.adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_flow_stock)

        this.operator = intent.getStringExtra("operator") ?: ""
        this.total = intent.getDoubleExtra("total", -1.0)
        this.uid = intent.getIntExtra("uid", -1)
        this.row = intent.getIntExtra("row", -1)
        this.date = intent.getStringExtra("date") ?: ""

        // A uid of 0 passes, since only negatives are rejected; total is rejected only when it
        // equals -1.0 exactly.
        if (this.uid < 0 || this.row == -1 || this.date == "" || this.operator == "" || this.total == -1.0) {
            LogUtils.d(this.uid, this.row, this.date, this.operator, this.total)
            DialogUtils.showConfirm(this, "参数异常") { _, _ ->
                this.onBackPressed()
            }
            // Returning here skips setupList and loadBills, so the screen keeps no title, list
            // adapter or data while the dialog is shown.
            return
        }

        this.setupList()
        this.loadBills()
        intent.putExtra("title", title.toString())
    }
}
