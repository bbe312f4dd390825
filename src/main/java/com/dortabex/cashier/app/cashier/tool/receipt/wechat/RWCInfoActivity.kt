/*
 * Shows a read-only detail page for one WeChat payment record passed as the "info" extra. onCreate
 * reads the record with the typed or untyped extra getter, depending on the SDK level. It then
 * attaches the adapter and calls showDetails, which appends an amount row, a two-column block of
 * labels and values, a return button and spacers. showDetails appends without clearing the
 * adapter, so it expects to be called once per screen.
 */
package com.dortabex.cashier.app.cashier.tool.receipt.wechat

import lc.ActionItem
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import com.dortabex.cashier.application.BaseActivity
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import ld.ActivityAccountSettingBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import row.ListItemBuilder2

/**
 * Covers the untyped getSerializableExtra and onBackPressed, both deprecated on newer SDKs.
 */
@Suppress("DEPRECATION")
class RWCInfoActivity : BaseActivity() {
    private var info: RWCListActivity.Item? = null
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    /**
     * Returns with an empty list when info is null, so in that case the back navigation in
     * onCreate is the only effect.
     */
    private fun showDetails() {
        val item = info ?: return
        adapter.add(
            ListItemBuilder2().onBind {
                it.textView().text = MoneyFormat2.format(item.amount)
            }.build()
        )
        // values and labels are parallel: each label line must sit on the
        // same line index as its value, so order and newline count must match in both.
        val values: String
        val labels: String
        // A positive buyer uid marks a member: the block then has seven label/value pairs, adding
        // phone number and name, while a uid of 0 or less gives five pairs. Each pair is preceded
        // by a blank line, so the member strings run fourteen lines and the guest strings ten.
        if (item.buyer.uid > 0) {
            values = "\n" +
                    "交易成功\n" +
                    "\n" +
                    "会员\n" +
                    "\n" +
                    "${item.buyer.phoneNumber}\n" +
                    "\n" +
                    "${item.buyer.realName}\n" +
                    "\n" +
                    "${DateFormatter.format(item.createAt)}\n" +
                    "\n" +
                    "${item.trade.transactionId}\n" +
                    "\n" +
                    "${item.outTradeNo}\n"
            labels = "\n" +
                    "交易状态\n" +
                    "\n" +
                    "顾客类型\n" +
                    "\n" +
                    "会员手机号\n" +
                    "\n" +
                    "会员称呼\n" +
                    "\n" +
                    "交易时间\n" +
                    "\n" +
                    "交易单号\n" +
                    "\n" +
                    "商户单号\n"
        } else {
            values = "\n" +
                    "交易成功\n" +
                    "\n" +
                    "散客\n" +
                    "\n" +
                    "${DateFormatter.format(item.createAt)}\n" +
                    "\n" +
                    "${item.trade.transactionId}\n" +
                    "\n" +
                    "${item.outTradeNo}\n"
            labels = "\n" +
                    "交易状态\n" +
                    "\n" +
                    "顾客类型\n" +
                    "\n" +
                    "交易时间\n" +
                    "\n" +
                    "交易单号\n" +
                    "\n" +
                    "商户单号\n"
        }

        adapter.add(
            BalanceItemRow(
                labels,
                values
            ).bind {
                // Both texts must wrap across lines, or the newline-separated pairs would collapse
                // into a single line and lose their alignment.
                it.title.isSingleLine = false
                it.value.isSingleLine = false

                it.icon.isVisible=false
                // Selectable values let the user copy the transaction and merchant order numbers.
                it.value.setTextIsSelectable(true)
            }.build()
        )

        adapter.add(SpacerItem(" ").height(66f).build())

        // The return button is 56dp tall, converted to pixels, and its text is enlarged to 18 with
        // the standard text color.
        adapter.add(ActionItem("返回", SizeUtils.dp2px(56f))
            .onBind {
                it.textView().textSize = 18f
                it.textView().setTextColor(ColorUtils.getColor(R.color.text))
            }
            .onClick {
                goBack(it)
            }
            .build())
        adapter.add(SpacerItem(" ").height(66f).build())
    }

    /**
     * Ignores the clicked view and performs the same back navigation as the system back key.
     */
    private fun goBack(v: View) {
        onBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // check args
        title = "微信收款详情"
        // From API 33 (TIRAMISU) the class-typed overload is used; older versions fall back to a
        // safe cast that yields null on a mismatched type.
        info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("info", RWCListActivity.Item::class.java)
        } else {
            intent.getSerializableExtra("info") as? RWCListActivity.Item
        }

        // onBackPressed starts finishing the activity but does not return from onCreate, so the
        // adapter is still attached and showDetails still runs, exiting at once on the null
        // record.
        if (info == null) {
            onBackPressed()
        }
        adapter.attach(binding.recycler)
        showDetails()
    }
}
