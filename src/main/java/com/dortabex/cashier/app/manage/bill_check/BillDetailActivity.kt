/*
 * Loads one bill from the server and lists it in a recycler view; when started with check enabled,
 * it also lets the user mark the bill as checked. onCreate reads the "item" and "isCheckEnable"
 * extras, sets up the button and adapter, then requests "bill/info" with the bill's bid. The
 * parsed BillInfo goes to renderBill, which rebuilds every row section by section and refreshes
 * the adapter once at the end. submitCheck posts to "bill/check/<bid>" and on success hands the
 * item back as RESULT_OK. billItem must be set in onCreate before either request runs.
 */
package com.dortabex.cashier.app.manage.bill_check

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import billing.BillInfo
import billing.BillListItem
import billing.KeyValueRow
import billing.bind
import card.CardType
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.getColorStateList
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import com.fenbenor.extension.getColor2
import rd.ApiJson
import rd.ApiRequest
import databinding.ActivityBillDetailBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject

class BillDetailActivity : BaseActivity() {
    private lateinit var binding: ActivityBillDetailBinding

    private val adapter = ItemAdapter()
    private var billItem: BillListItem? = null
    /**
     * Decides whether the check button is shown, and is cleared once a check succeeds.
     */
    private var checkEnabled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBillDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Casting to the non-null BillListItem throws when the extra is missing, so the later
        // billItem!! and billItem?.bid rely on this line having succeeded.
        billItem = intent.getSerializableExtra("item") as BillListItem
        checkEnabled = intent.getBooleanExtra("isCheckEnable", false)
        title = "账单详细"
        if (checkEnabled) {
            binding.recyclerButtonButton.text = "完成核对"
            binding.recyclerButtonButton.setOnClickListener {
                submitCheck()
            }
            binding.recyclerButtonButton.visibility = View.VISIBLE
        } else {
            binding.recyclerButtonButton.visibility = View.GONE
        }
        // The adapter is attached before the request, so rows appear as soon as renderBill calls
        // refresh.
        adapter.attachTo(binding.recyclerButtonRecycler)
        binding.recyclerButtonRecycler.background = ColorDrawable(getColor2(R.color.white))
        
        // The HUD is dismissed first in the callback, so it closes on every outcome, including a
        // null response.
        val progress = KProgressHUD(this).show()
        ApiRequest("bill/info").param("open_bid", billItem!!.bid).send {
            progress.dismiss()
            // A null response leaves the screen open with no rows. A parse or render failure shows
            // the error, and closing it closes the screen.
            if (it == null) return@send
            // renderBill runs inside runCatching together with the parse, so an exception thrown
            // while building rows also lands in the error dialog.
            runCatching {
                val bill = ApiJson.parse(BillInfo.serializer(), it)
                renderBill(bill)
            }.onFailure { t ->
                DialogUtils.showConfirm(this, t.localizedMessage ?: "") { _, _ ->
                    onBackPressed()
                }
            }
        }
    }

    private fun submitCheck() {
        val progress = KProgressHUD(this).show()
        // The request sends an empty JSON body and identifies the bill only through the path; code
        // 0 means success.
        ApiClient.post("bill/check/${billItem?.bid}", JSONObject()) { code, info, _ ->
            // On a failed reply only the HUD closes; the button stays visible so the check can be
            // sent again.
            if (code != 0) {
                progress.dismiss()
                DialogUtils.showAlert(this, info)
            }
            else {
                // The button is hidden and the result is set before the success dialog, so the
                // caller gets RESULT_OK however the screen is left; the runCatching around
                // onBackPressed discards any exception from leaving.
                checkEnabled = false
                binding.recyclerButtonButton.visibility = View.GONE
                setResult(RESULT_OK, Intent().putExtra("item", billItem))
                progress.dismiss()
                DialogUtils.showSuccessThen(this) {
                    runCatching {
                        onBackPressed()
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun renderBill(bill: BillInfo) {
        // Clearing first keeps a repeated render from duplicating rows.
        adapter.clear()
        
        // Consumption info section
        adapter.add(SpacerItem().build())
        adapter.add(BalanceItemRow("消费信息", "").bind { holder ->
            holder.header.visibility = View.GONE
        }.build())
        
        bill.items.forEach { item ->
            adapter.add(BalanceItemRow(item.name, "").bind { holder ->
                holder.header.visibility = View.GONE
                // Each item's typeCode must map to a CardType, or the !! throws.
                holder.icon.setImageResource(CardType.fromCode(item.typeCode)!!.iconRes)
                holder.icon.visibility = View.VISIBLE
                holder.icon.imageTintList = getColorStateList(ThemeManager.primaryColor)
                holder.title.textSize = 16f
                // The value text is the formatted price, a newline and "x" plus the quantity; if
                // the price formats as "12.00" with quantity 3, the text is "12.00\nx3", with 0..5
                // in text colour and the rest in muted colour.
                val spannedText = SpannableString( MoneyFormat2.format( item.price) + "\nx${item.quantity}")
                spannedText.setSpan(ForegroundColorSpan(getColor2(R.color.text)), 0,
                    MoneyFormat2.format( item.price).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannedText.setSpan(ForegroundColorSpan(getColor2(R.color.muted)), MoneyFormat2.format( item.price).length,
                    (MoneyFormat2.format( item.price) + "\nx${item.quantity}").length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.value.text = spannedText
                holder.value.setLines(2)
            }.build())

            
        }
        
        // The total is the sum of quantity times price: quantities 2 and 1 at prices 10 and 5 give
        // 25, and no items give 0. It can differ from paidAmount, shown below.
        val totalAmount = bill.items.map { it.quantity * it.price }.sum()
        adapter.add(BalanceItemRow("应收", MoneyFormat2.format(totalAmount)).bind { holder ->
            holder.title.textSize = 14f
            holder.value.textSize = 14f
            holder.title.setTextColor(getColor2(R.color.gray))
            holder.value.setTextColor(getColor2(R.color.text))
            holder.spacer.layoutParams.height= SizeUtils.dp2px(24f) // 24dp
        }.build())
        
        // Payment methods section
        if (bill.payments.isNotEmpty()) {
            adapter.add(BalanceItemRow(
                "收款方式","").bind { holder->
                holder.header.visibility = View.GONE
            }.build())
            bill.payments.forEach { payment ->
                adapter.add(KeyValueRow(payment.name, MoneyFormat2.format(payment.amount)).build())
            }
            adapter.add(BalanceItemRow("","").bind { holder ->
                val sum = bill.items.map { it.quantity }.sum()
                val count = "共${sum}项，实收"
                val amount = MoneyFormat2.format(bill.paidAmount)
                val spannedText = SpannableString("$count$amount")
                // dp2px returns pixels, so AbsoluteSizeSpan takes them as pixels. The count part
                // gets 14dp in text colour and the amount gets 22dp in red.
                spannedText.setSpan(AbsoluteSizeSpan(SizeUtils.dp2px(14f)), 0,
                    count.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannedText.setSpan( ForegroundColorSpan(getColor2(R.color.text)), 0,
                    count.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannedText.setSpan(AbsoluteSizeSpan(SizeUtils.dp2px(22f)), count.length,
                    (count + amount).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannedText.setSpan(ForegroundColorSpan(getColor2(R.color.app_color_red)), count.length,
                    (count + amount).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.value.text = spannedText
            }.build())
        }
        
        // Guest information section
        adapter.add(BalanceItemRow("顾客信息", "").bind { holder ->
            holder.header.visibility = View.GONE
        }.build())
        // Each guest entry becomes one key/value row, in the order that bill.guestInfo yields
        // them.
        bill.guestInfo.forEach{
            adapter.add(KeyValueRow(it.key, it.value).build())
        }

        // An empty row whose spacer is set to 24dp separates the guest section from the next one.
        adapter.add(BalanceItemRow("","").bind { holder->
            holder.spacer.layoutParams.height = SizeUtils.dp2px(24f) // 24dp
        }.build())
        
        // Staff section
        if (bill.staff.isNotEmpty()) {
            adapter.add(BalanceItemRow("服务人员", "").bind { holder ->
                holder.header.visibility = View.GONE
            }.build())
            bill.staff.forEach { staffName ->
                adapter.add(KeyValueRow("",staffName).build())
            }
            adapter.add(BalanceItemRow("","").bind { holder->
                holder.spacer.layoutParams.height = SizeUtils.dp2px(24f) // 24dp
            }.build())
        }

        
        // Summary section
        adapter.add(KeyValueRow("","").build())
        bill.summary.forEach { (key, value) ->
            adapter.add(KeyValueRow(key, value).build())
        }

        adapter.add(SpacerItem().build())
        // All rows are added before this single refresh, so the list redraws once.
        adapter.refresh()
    }
}
