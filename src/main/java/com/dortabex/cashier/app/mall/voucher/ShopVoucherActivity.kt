/*
 * Shows the voucher returned by VoucherRepository.current() as a detail card with a write-off
 * button. Pressing the button posts the voucher id to "mall/voucher/write_off". When the response
 * is not null, a success dialog is shown, then the voucher gets a writeOffTime, is saved back
 * through VoucherRepository.update, and the screen is closed. When current() returns null, no rows
 * are built.
 */
package com.dortabex.cashier.app.mall.voucher

import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import od.ButtonCell
import od.EmptyItem
import od.ItemAdapter
import od.SpacerItem
import com.blankj.utilcode.util.LogUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.DateFormatter
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.loadImage
import rd.ApiRequest
import rd.DialogHelper
import ld.ActivityAccountSettingBinding
import ub.VoucherRepository
import java.util.Date

/**
 * 现金券详情。
 */
class ShopVoucherActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "现金券详细"
        intent.putExtra("title", "现金券详细")
        adapter.attach(binding.recycler)

        renderVoucher()
    }

    private fun renderVoucher() {
        adapter.clear()
        // The adapter is cleared before this check. A null voucher returns before any row is added
        // and before adapter.refresh() runs.
        val item = VoucherRepository.current() ?: return

        // The card's headline is the amount. Its body lists the sale price followed by the voucher
        // code, the amount the voucher can offset, and the expiry date.
        adapter.add(
            EmptyItem(
                MoneyFormat2.format(item.amount),
                "售价${MoneyFormat2.formatPlain(item.price)}元${item.code}\n本券可抵用${MoneyFormat2.formatPlain(item.amount)}元\n有效期至${
                    DateFormatter.format(
                        item.expireDate
                    )
                }"
            )
                .bind { holder ->
                    holder.text().textSize = 32f
                    holder.image().visibility = View.VISIBLE
                    holder.image().loadImage("https://cdn.example/voucher.jpg")
                }
                .build()
        )

        adapter.add(SpacerItem(" ").height(33f).build())

        adapter.add(
            ButtonCell("核销")
                .onClick {
                    // The HUD cannot be cancelled, so it stays up while the request runs. It is
                    // passed to showSuccess on success and dismissed directly on a null response.
                    val loading = KProgressHUD.create(this)
                        .setCancellable(false)
                        .show()

                    ApiRequest("mall/voucher/write_off")
                        .param("mv_id", item.id.toString())
                        .send { response ->
                            LogUtils.i(response)
                            // A null response counts as failure. Only the HUD is dismissed, and
                            // the voucher is left unchanged.
                            if (response != null) {
                                DialogHelper.showSuccess(this, loading, "已核销", 2000) {
                                    // The voucher is changed and saved only inside the success
                                    // dialog's callback, so the local record changes only after a
                                    // non-null server response.
                                    item.writeOffTime = Date()
                                    VoucherRepository.update(item)
                                    onBackPressed()
                                }
                            } else {
                                loading.dismiss()
                            }
                        }
                }
                .build()
        )

        adapter.add(
            SpacerItem(" ")
                .height(66f)
                .build()
        )

        adapter.refresh()
    }
}
