/*
 * Shows a settlement screen with a tappable bank card, a section header, and a paged list of
 * settlement records, all read from WxBankManager's shared state. On the first resume,
 * setupRefresh resets that manager, fetches the bank info, and only then loads the first page of
 * bills. Later pages come from the load-more gesture through loadBills. PayBillAdapter maps list
 * positions onto three row kinds and redraws them from WxBankManager's current bankInfo and
 * payRecords whenever it is notified. The screen finishes itself on pause when ShopRepository
 * reports it is not active.
 */
package com.dortabex.cashier.app.analysis.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.cashier.analysis.WxBankManager
import app.cashier.member.ui.CardViewFactory
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.dortabex.cashier.R
import com.dortabex.cashier.app.setting.activity.SettleAccountBankSetActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.dateFmt
import com.fenbenor.extension.formatPrice
import com.fenbenor.extension.getColor2
import com.fenbenor.extension.toBankNo
import com.fenbenor.extension.toMoneyString
import com.fenbenor.extension.toTrueName
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_settle_account.*

class SettleAccountActivity : BaseActivity() {
    // Lets setupRefresh run only on the first onResume; every later resume just redraws the list
    // from whatever WxBankManager holds, for example after coming back from the bank-setting
    // screen.
    private var loaded = false

    // Holds no data of its own; every count and bind reads WxBankManager directly, so a notify is
    // enough to show newly fetched state.
    private inner class PayBillAdapter : RecyclerView.Adapter<PayBillViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayBillViewHolder {
            // The type comes from getItemViewType: 0 inflates the card layout, 1 the section
            // header, and any other value the bill cell.
            return when (viewType) {
                0 -> PayBillViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.card_card, parent, false)
                )
                1 -> PayBillViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.section_with_subtitle, parent, false)
                )
                else -> PayBillViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_bank_pay_bill, parent, false)
                )
            }
        }

        // 0: bank card, 1: section header, 2: settlement bill
        override fun getItemViewType(position: Int): Int {
            // Worked example: position 0 gives 0, position 1 gives 1, and position 5 gives 2,
            // which is bill index 3.
            return if (position > 1) 2 else position
        }

        override fun getItemCount(): Int {
            // The two fixed rows always come before the bills, so an empty payRecords still yields
            // a count of 2 and shows the card and header.
            return WxBankManager.payRecords.size + 2
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: PayBillViewHolder, position: Int) {
            when (holder.itemViewType) {
                0 -> {
                    // The bank type is looked up in ShopConfig bankNames by bankCode and falls
                    // back to a fixed text when the code has no entry.
                    val views = CardViewFactory.createHolder(holder.itemView)
                    views.card.backgroundTintList =
                        com.dortabex.cashier.extension.getColorStateList(ThemeManager.getPrimaryColor())
                    views.tip.text = "点\n击\n设\n置"
                    views.type.text =
                        ShopConfig.instance.bankNames[WxBankManager.bankInfo.bankCode] ?: "未知"
                    views.title.text = WxBankManager.bankInfo.bankNo.toBankNo()
                    views.info.text = getString(R.string.support_by_wx_pay)
                    views.origin.text = WxBankManager.bankInfo.trueName.toTrueName()
                    views.card.isClickable = true
                    // INVISIBLE hides the lace view but keeps its space in the card layout.
                    val layout = views.card.findViewById<View>(R.id.card_card_lace)
                    layout.visibility = View.INVISIBLE
                    // Opens SettleAccountBankSetActivity with a scene transition; when it returns,
                    // onResume calls notifyDataSetChanged, so this card is redrawn from bankInfo.
                    views.card.setOnClickListener {
                        this@SettleAccountActivity.startActivity(
                            Intent(this@SettleAccountActivity, SettleAccountBankSetActivity::class.java),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@SettleAccountActivity).toBundle()
                        )
                    }
                }
                1 -> {
                    val titleView = holder.itemView.findViewById<TextView>(R.id.section_ws_title)
                    titleView.text = "结算记录"
                    val subtitleView =
                        holder.itemView.findViewById<TextView>(R.id.section_ws_subtitle)
                    // The refund line appears only for a positive wallet balance; zero or negative
                    // leaves the subtitle blank.
                    subtitleView.text = if (WxBankManager.bankInfo.wallet > 0) {
                        "退款账户：" + WxBankManager.bankInfo.wallet.toBigDecimal()
                            .toMoneyString()
                    } else {
                        ""
                    }
                    // The header row takes the plain background colour.
                    holder.itemView.setBackgroundColor(getColor2(R.color.background))
                }
                else -> {
                    // Child views are looked up again on every bind, because PayBillViewHolder
                    // caches nothing.
                    val views = bindPayBillViews(holder.itemView)
                    // This must run before any status styling: a recycled cell may still carry the
                    // muted colours or strike-through of an earlier failed record.
                    restoreBillStyle(views)
                    // Subtracting 2 skips the card and header rows, so position 2 maps to record
                    // 0.
                    val record = WxBankManager.payRecords[position - 2]
                    views.date.text = record.createAt.dateFmt()
                    views.amount.text = formatPrice(record.amount)
                    views.feeTip.text = "服务费"
                    views.fee.text = formatPrice(record.fees)
                    // These default labels mark the first two stages as reached; the status branch
                    // below adjusts the end label, the colours and the progress.
                    views.progressBegin.text = "✅打款成功"
                    views.progressCenter.text = "微信处理中"
                    views.bankName.text = ShopConfig.instance.bankNames[record.bankCode]
                    views.bankCode.text = record.bankNo.toBankNo()

                    // The bar is full by default; PROCESSING lowers it to 50, and the failure and
                    // unknown branches keep 100 but tint it muted.
                    views.progress.progress = 100
                    views.footerTip.text = "单号"
                    // The footer shows the trade number unless a failed or unknown record has a
                    // non-empty reason, which then replaces it.
                    views.footerMsg.text = record.partnerTradeNo

                    // The status string must match exactly; any other value, including lowercase
                    // forms, falls into the unknown branch.
                    when (record.status) {
                        "SUCCESS" -> {
                            views.progressEnd.text = "✅到账成功"
                            views.progressEnd.setTextColor(getColor2(R.color.okColor))
                            views.progress.progressTintList =
                                com.dortabex.cashier.extension.getColorStateList(R.color.okColor)
                        }
                        "PROCESSING" -> {
                            views.progress.progress = 50
                            views.progressEnd.text = ""
                        }
                        "BANK_FAIL", "FAILED" -> {
                            // An empty paymentNo relabels the first stage as failed in muted
                            // colour and blanks the later stages. Otherwise only the end stage
                            // shows the refund label.
                            if (record.paymentNo == "") {
                                views.progressBegin.setTextColor(getColor2(R.color.muted))
                                views.progressBegin.text = "⚠️打款失败"
                                views.progressCenter.text = ""
                                views.progressEnd.text = ""
                            } else {
                                views.progressEnd.text = "♻️失败退款"
                                views.progressEnd.setTextColor(getColor2(R.color.muted))
                            }
                            // Both failure cases mute the amount and strike through the amount and
                            // the fee; restoreBillStyle undoes this on the next bind.
                            views.amount.setTextColor(getColor2(R.color.muted))
                            views.amount.paintFlags = views.amount.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            views.fee.paintFlags = views.fee.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                            views.progress.progressTintList =
                                com.dortabex.cashier.extension.getColorStateList(R.color.muted)
                            if (record.reason != "") {
                                views.footerTip.text = "原由"
                                views.footerMsg.text = record.reason
                            }
                        }
                        else -> {
                            // An unrecognised status keeps the full bar and only marks the end
                            // stage as unknown with a muted tint.
                            views.progressEnd.text = "⚠️未知"
                            views.progress.progressTintList =
                                com.dortabex.cashier.extension.getColorStateList(R.color.muted)
                            if (record.reason != "") {
                                views.footerTip.text = "原由"
                                views.footerMsg.text = record.reason
                            }
                        }
                    }
                }
            }
        }

        /**
         * The first bind of a cell saves each view's default text colours in a view tag. Later
         * binds reapply those colours and clear strike-through, so styling from a failed record
         * does not leak into the next one.
         */
        private fun restoreBillStyle(views: PayBill) {
            for (view in listOf(views.amount, views.fee, views.progressBegin, views.progressEnd)) {
                // Each of the four views keeps its own tag under the same key, so the saved
                // colours do not clash between views.
                val colors = view.getTag(R.id.cell_bpb_amount) as? ColorStateList
                if (colors == null) view.setTag(R.id.cell_bpb_amount, view.textColors) else view.setTextColor(colors)
                view.paintFlags = view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            // The tint is saved wrapped in a list so that a null tint can still be stored. A null
            // tag then means only "not saved yet".
            val tint = views.progress.getTag(R.id.cell_bpb_progress) as? List<*>
            if (tint == null) {
                views.progress.setTag(R.id.cell_bpb_progress, listOf(views.progress.progressTintList))
            } else {
                views.progress.progressTintList = tint[0] as ColorStateList?
            }
        }

        /**
         * Gathers the bill cell's child views into one PayBill so onBindViewHolder can style them
         * by name.
         */
        private fun bindPayBillViews(view: View): PayBill {
            val icon = view.findViewById<ImageView>(R.id.cell_bpb_icon)
            val date = view.findViewById<TextView>(R.id.cell_bpb_date)
            val amount = view.findViewById<TextView>(R.id.cell_bpb_amount)
            val feeTip = view.findViewById<TextView>(R.id.cell_bpb_fee_tip)
            val fee = view.findViewById<TextView>(R.id.cell_bpb_fee)
            val progressBegin = view.findViewById<TextView>(R.id.cell_bpb_progress_begin)
            val progressCenter = view.findViewById<TextView>(R.id.cell_bpb_progress_center)
            val progressEnd = view.findViewById<TextView>(R.id.cell_bpb_progress_right)
            val bankName = view.findViewById<TextView>(R.id.cell_bpb_bank_name)
            val bankCode = view.findViewById<TextView>(R.id.cell_bpb_bank_code)
            val footerTip = view.findViewById<TextView>(R.id.cell_bpb_reason_tip)
            val footerMsg = view.findViewById<TextView>(R.id.cell_bpb_reason)
            val progress = view.findViewById<ProgressBar>(R.id.cell_bpb_progress)

            return PayBill(
                icon,
                date,
                amount,
                feeTip,
                fee,
                progressBegin,
                progressCenter,
                progressEnd,
                bankName,
                bankCode,
                footerTip,
                footerMsg,
                progress
            )
        }
    }

    // A bare holder; the bill cell's views are found again through bindPayBillViews on each bind.
    private class PayBillViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // Groups the bill cell's views; it is built fresh on every bind and not kept.
    private data class PayBill(
        val icon: ImageView,
        val date: TextView,
        val amount: TextView,
        val feeTip: TextView,
        val fee: TextView,
        val progressBegin: TextView,
        val progressCenter: TextView,
        val progressEnd: TextView,
        val bankName: TextView,
        val bankCode: TextView,
        val footerTip: TextView,
        val footerMsg: TextView,
        val progress: ProgressBar
    )

    // Created along with the activity but attached to the list only in setupRefresh.
    private val adapter = PayBillAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 1. 设置视图
        setContentView(R.layout.activity_settle_account)
        // 2. 设置标题
        title = "代收款结算"
        /**
         * Copies the title into this activity's own intent under the "title" extra.
         */
        intent.putExtra("title", title.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The text button is recognised in onOptionsItemSelected by the id action_text_btn.
        addTextMenuButton(menu, "结算规则")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Opens BrowserActivity on the settlement rules page with a scene transition.
        if (item?.itemId == R.id.action_text_btn) {
            this.startActivity(
                Intent(this, BrowserActivity::class.java)
                    .putExtra("url", "https://app.example/url/settle_account_rule"),
                ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
            )
        }
        // Super is still called after the rules page is opened, so the base class sees every
        // selection.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Closes the screen whenever it is paused while ShopRepository reports it is not active.
        if (!ShopRepository.isActive()) {
            this.finish()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            loaded = true
            setupRefresh()
        } else {
            adapter.notifyDataSetChanged()
        }
    }

    // Shows a blocking HUD until the fetch answers. Code 0 counts as success and redraws the list;
    // any other code shows info as a toast.
    private fun loadBills() {
        val hud = KProgressHUD(this)
        hud.show()
        WxBankManager.fetchSettleLog { code, info, firstTime ->
            hud.dismiss()
            if (code == 0) {
                adapter.notifyDataSetChanged()
            } else {
                ToastUtils.showShort(info)
            }
            // When the callback reports firstTime, the layout is marked as having no more data.
            // Otherwise the pending load-more is finished and counted as successful only for code
            // 0.
            if (firstTime) {
                settle_account_refresh.setNoMoreData(firstTime)
            } else {
                settle_account_refresh.finishLoadMore(code == 0)
            }
        }
    }

    private fun setupRefresh() {
        // Only load-more is enabled, so bills page in by pulling up and never by pulling down.
        settle_account_refresh.setEnableRefresh(false)
        settle_account_refresh.setEnableLoadMore(true)
        // Resets WxBankManager before fetching, so the list starts from fresh state on each first
        // resume.
        WxBankManager.reset()
        val hud = KProgressHUD(this)
        hud.show()
        // The first bill page loads only after the bank info answers, whether or not it succeeded;
        // an error only adds a toast.
        WxBankManager.fetchBankInfo { code, info ->
            hud.dismiss()
            if (code != 0) {
                ToastUtils.showShort(info)
            }
            // An exception thrown by loadBills inside this callback is caught and printed rather
            // than passed up.
            try {
                loadBills()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Only the load-more callback reloads bills; refresh is left empty.
        settle_account_refresh.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                loadBills()
            }
        })
        // The adapter is attached here, after the fetch has started; the callbacks only notify it,
        // so rows appear as data arrives.
        settle_account_list.setLayoutManager(LinearLayoutManager(this))
        settle_account_list.setAdapter(adapter)
    }
}
