/*
 * Builds a form that edits the single Draft owned by the activity and submits it as a new voucher.
 * Each editable row opens a dialog and checks the entered value. An accepted value is written to
 * draft and buildForm runs again, which rebuilds every row, so labels and the preview sentence
 * always match draft. A rejected value only shows a toast and leaves draft as it was. The create
 * button sends draft to VoucherRepository.submit and closes the screen after a success dialog.
 */
package com.dortabex.cashier.app.mall.voucher

import android.os.Bundle
import android.view.View
import com.dortabex.cashier.application.BaseActivity
import od.ButtonCell as ActionButtonCell
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.extension.MoneyFormat2
import rd.DialogHelper
import ld.ActivityAccountSettingBinding
import lc.ActionItem
import model.DraftExtra
import ub.VoucherRepository

/**
 * 创建现金券。
 */
class ShopVoucherAddActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    /**
     * The draft starts with zero numbers and blank strings. Until they are set, the rows show
     * their "填写" or click prompt.
     */
    private val draft = VoucherRepository.Draft(0, 0, "", 0.0, 0.0, 0, "", DraftExtra("", "", "", ""))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "创建现金券"
        intent.putExtra("title", title)
        adapter.attach(binding.recycler)

        buildForm()
    }

    private fun buildForm() {
        adapter.clear()
        adapter.add(SpacerItem().build())
        // Captured so the nested dialog callbacks refer to the activity explicitly.
        val activity = this
        val target = draft.target
        adapter.add(
            BalanceItemRow("定向使用于", if (target.isBlank()) "点击设置商品/项目" else target)
                .onClick {
                    DialogHelper.showInput(activity, "定向使用于(商品/项目)", "2~10个字之间") { text ->
                        if (text.length in 2..10) {
                            draft.target = text
                            activity.buildForm()
                        } else {
                            DialogHelper.showToast("字数长度越界")
                        }
                    }
                }
                .build()
        )
        adapter.add(
            BalanceItemRow("商品/项目售价", if (draft.price <= 0.0) "填写" else MoneyFormat2.format(draft.price))
                .onClick { v ->
                    DialogHelper.showNumber(activity, "商品/项目售价", "1~9999之间") { num ->
                        if (num in 1.0..9999.0) {
                            draft.price = num
                            // Keeps the discount below the price. For example, with a discount of
                            // 50 and a new price of 40, the discount resets to 0.0 and its row
                            // shows "填写" again.
                            if (draft.discount >= draft.price) {
                                draft.discount = 0.0
                            }
                            activity.buildForm()
                        } else {
                            DialogHelper.showToast("金额越界")
                        }
                    }
                }
                .build()
        )
        adapter.add(
            BalanceItemRow("抵用金额", if (draft.discount <= 0.0) "填写" else MoneyFormat2.format(draft.discount))
                .onClick { v ->
                    DialogHelper.showNumber(activity, "抵用金额", "") { num ->
                        if (num in 1.0..9999.0 && num < draft.price) {
                            draft.discount = num
                            activity.buildForm()
                        } else {
                            DialogHelper.showToast("金额越界")
                        }
                    }
                }
                .build()
        )
        adapter.add(
            BalanceItemRow("送出后有效期", if (draft.validMonths > 0) "${draft.validMonths}个月" else "填写")
                .onClick { v ->
                    DialogHelper.showNumber(activity, "送出后有效期", "1~12之间（月数）") { num ->
                        if (num in 1.0..12.0) {
                            // The dialog returns a Double, and toInt drops the fraction, so an
                            // entry of 3.7 is stored as 3 months.
                            draft.validMonths = num.toInt()
                            activity.buildForm()
                        } else {
                            DialogHelper.showToast("月数越界")
                        }
                    }
                }
                .build()
        )
        adapter.add(SpacerItem().build())
        adapter.add(
            BalanceItemRow("领取限制", "每人1张")
                .build()
        )
        adapter.add(
            SpacerItem("说明")
                .build()
        )
        // The preview sentence is built from the current draft. Before input it shows zero
        // amounts, a blank target and 0 months.
        adapter.add(
            ActionItem("售价${MoneyFormat2.formatPlain(draft.price)}元${draft.target}，使用本券可抵用${MoneyFormat2.formatPlain(draft.discount)}元，${draft.validMonths}个月内到店有效。", 120)
                .bind { holder ->
                    holder.container.background = null
                    holder.text.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                }
                .build()
        )
        adapter.add(SpacerItem(" ").build())
        adapter.add(
            ActionButtonCell("创建")
                .onClick {
                    val hud = KProgressHUD(activity).show()
                    // Sends the draft as it stands. On failure only the HUD is dismissed and the
                    // form stays open with the draft intact, so it can be sent again.
                    VoucherRepository.submit(activity.draft) { success ->
                        if (success) {
                            DialogHelper.showSuccess(activity, hud, "创建完成", 2000) {
                                activity.onBackPressed()
                            }
                        } else {
                            hud.dismiss()
                        }
                    }
                }
                .build()
        )

        adapter.refresh()
    }
}
