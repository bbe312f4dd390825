/*
 * Shows and edits the automatic-withdrawal settings held in the FundPage returned by
 * FundStore.current(). renderItems rebuilds the whole list from that one object. Each editable row
 * opens a picker or input dialog that changes the same object, saves it through FundStore.save
 * behind a progress HUD, and re-renders when the save callback gets true. Leaving the screen goes
 * through onBackPressed, which asks for confirmation while any required field is still unset.
 */
package com.dortabex.cashier.app.shop.fund

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.support.v7.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.application.BaseActivity
import kb.ViewHolder
import ld.ActivityAccountSettingBinding
import nd.AlertDialogBuilder
import od.BalanceItemRow
import od.CellBinder
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import zc.FundPage
import zc.FundStore

class FundBankCardActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "自动提现"
        // Without a current record there is nothing to show. onBackPressed then also finds null
        // and falls through to the default back handling, and the return keeps the adapter from
        // being attached.
        if (FundStore.current() == null) {
            onBackPressed()
            return
        }
        intent.putExtra("title", title.toString())
        adapter.attachTo(binding.recycler)
        renderItems()
    }

    override fun onBackPressed() {
        // A null record skips the completeness check entirely.
        val h = FundStore.current() ?: return super.onBackPressed()
        // The setup counts as incomplete if the card number, bank code or payee name is blank, or
        // if the amount is exactly 0.0; any non-zero amount passes.
        if (h.cardNumber.isBlank() ||
            h.bankCode.isBlank() ||
            h.payeeName.isBlank() ||
            h.amount == 0.0
        ) {
            // The positive button has no listener, so it only dismisses the dialog and keeps the
            // user on this screen; only the negative button leaves, through the default back
            // handling.
            val dialog = AlertDialog.Builder(this)
                .setTitle("没有完成设置")
                .setMessage("将不会执行自动提现！")
                .setPositiveButton("继续设置", null)
                .setNegativeButton("放弃并退出") { _, _ -> super.onBackPressed() }
                .create()
            dialog.show()
            // The buttons are recolored after show() because AlertDialog.getButton returns null
            // until the dialog has been shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ColorUtils.color(R.color.okColor))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ColorUtils.color(R.color.muted))
        } else {
            super.onBackPressed()
        }
    }

    private fun renderItems() {
        val h = FundStore.current() ?: return
        // The list is cleared and rebuilt from the record on every call, so after a save each row
        // shows the current values; commit at the end publishes the new items.
        adapter.clear()

        // A bank code with no entry in ShopConfig.bankNames, including a blank one, shows the pick
        // prompt instead of a bank name.
        adapter.add(
            BalanceItemRow("发卡行", ShopConfig.bankNames[h.bankCode] ?: "点击选择")
                .onClick { showBankPicker(h, it!!) }
                .build()
        )

        adapter.add(
            BalanceItemRow("储蓄卡号", if (h.cardNumber.isBlank()) "填写" else h.cardNumber)
                .onClick { editCardNumber(h, it!!) }
                .build()
        )

        // Once status is "ok", the payee name is locked: the row gets a lock icon and no click
        // handler, so editPayeeName cannot be reached.
        if (h.status == "ok") {
            adapter.add(
                BalanceItemRow("收款人姓名", if (h.payeeName.isBlank()) "-" else h.payeeName)
                    .icon(R.mipmap.lock)
                    .bind { holder ->
                        run {
                            val img =
                                holder.icon
                            img.imageTintList =
                                ColorUtils.colorStateList(R.color.okColor)
                            // Width and height are both set to 18dp, which makes the lock icon
                            // square.
                            img.layoutParams.width = SizeUtils.dp2px(18f)
                            img.layoutParams.height = img.layoutParams.width
                        }
                    }.build()
            )
        } else {
            adapter.add(
                BalanceItemRow("收款人姓名", if (h.payeeName.isBlank()) "填写" else h.payeeName)
                    .onClick { editPayeeName(h, it!!) }
                    .build()
            )
        }

        // The amount row has no click handler, so this screen never changes the amount.
        adapter.add(BalanceItemRow("起打金额", MoneyFormat2.format(h.amount)).build())
        adapter.add(SpacerItem().build())

        // The enterprise certification row is added only while the record's needsEnterpriseAuth
        // flag is set.
        if (h.needsEnterpriseAuth) {
            adapter.add(
                BalanceItemRow("企业认证", "获得更高的提现额度")
                    .onClick { openEnterpriseAuth(it!!) }
                    .build()
            )
        }
        // A tall trailing spacer leaves empty room after the last row.
        adapter.add(SpacerItem(" ").height(66f).build())
        adapter.commit()
    }

    private fun showBankPicker(h: FundPage, v: View) {
        val builder = AlertDialogBuilder(this).title("选择银行")
        // There is one dialog item for each entry in bankNames, and choosing one writes that
        // entry's code into the record before saving.
        ShopConfig.bankNames.forEach { (code, name) ->
            builder.item(name) {
                h.bankCode = code
                val hud = KProgressHUD(this).show()
                // The record is already changed in memory when the save starts. The HUD is
                // dismissed either way, but the list is rebuilt only if the callback receives
                // true.
                FundStore.save(h) {
                    hud.dismiss()
                    if (it) renderItems()
                }
            }
        }
        builder.build().show()
    }

    private fun editCardNumber(h: FundPage, v: View) {
        DialogHelper.showInputDialog(this, "储蓄卡号", "11～29位之间") {
            // The range 11 until 30 accepts lengths 11 through 29: a 19-character entry is saved,
            // while 10 or 30 characters get the toast. Only the length is checked.
            if (it.length in 11 until 30) {
                h.cardNumber = it
                val hud = KProgressHUD(this).show()
                FundStore.save(h) { ok ->
                    hud.dismiss()
                    if (ok) renderItems()
                }
            } else {
                DialogHelper.showToast("储蓄卡号不合理")
            }
        }
    }

    private fun editPayeeName(h: FundPage, v: View) {
        DialogHelper.showInputDialog(this, "收款人姓名", "") {
            // The range 1 until 11 accepts 1 to 10 characters, so an empty name or one of 11
            // characters is rejected.
            if (it.length in 1 until 11) {
                h.payeeName = it
                val hud = KProgressHUD(this).show()
                FundStore.save(h) { ok ->
                    hud.dismiss()
                    if (ok) renderItems()
                }
            } else {
                DialogHelper.showToast("收款人姓名不合理")
            }
        }
    }

    private fun openEnterpriseAuth(v: View) {
        // Starts the enterprise certification screen with a scene transition built from this
        // activity.
        this.startActivity(
            Intent(this, FundQYRZActivity::class.java),
            ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
        )
    }
}
