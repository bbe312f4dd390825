/*
 * Shows a form for choosing the settlement bank card and saving it. The form is built from
 * `ShopConfig.instance.bankNames` and pre-filled from `WxBankManager.bankInfo`. The save button
 * builds a `WxBankManager.Bank` from the form values and passes it to `WxBankManager.bindBank`
 * behind a progress HUD. The form's `dirty` flag decides whether leaving asks about unsaved
 * changes, and a successful save clears it first.
 */
package com.dortabex.cashier.app.setting.activity

import android.os.Bundle
import app.cashier.analysis.WxBankManager
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import kotlinx.android.synthetic.main.activity_recycler.*

class SettleAccountBankSetActivity : BaseActivity() {
    private var form: FormBuilder? = null

    // With unsaved edits, the system back action is deferred to the unsaved-changes dialog's
    // callback; otherwise it leaves at once.
    override fun onBackPressed() {
        if (form != null && form!!.dirty) showUnsavedDialog {
            super.onBackPressed()
        }
        else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recycler)
        title = "设置结算银行卡"
        intent.putExtra("title", title.toString())
        form = FormBuilder(this)
        // The picker works with positions, so the current bank code becomes its position among the
        // map's keys, which lines up with `values`. An unknown code gives -1 and falls back to the
        // first bank.
        var index = ShopConfig.instance.bankNames.keys.indexOf(WxBankManager.bankInfo.bankCode)
        if (index < 0)
            index = 0
        form!!.run {
            addTipRow("个人收款储值卡号")
            addPickerRow("bank_name", "银行", index, ShopConfig.instance.bankNames.values.toList())
            addIntegerRow("bank_no", "储值卡卡号", "填写卡号")
            addTextRow("true_name", "收款人姓名", "填写姓名", WxBankManager.bankInfo.trueName)
            addButtonRow("保存", ThemeManager.primaryColor) {
                // The picker value is a position in the names list, and it maps back to a code by
                // the same position in `keys`. For example, 2 selects the third key.
                index = form!!.values["bank_name"] as Int
                val bankInfo = WxBankManager.Bank("", "", "", 0.0).apply {
                    bankCode = ShopConfig.instance.bankNames.keys.toList()[index]
                    bankNo = "${form!!.values["bank_no"]}"
                    trueName = "${form!!.values["true_name"]}"
                }
                LogUtils.d(bankInfo)
                val hud = KProgressHUD(this@SettleAccountBankSetActivity)
                hud.show()
                // A callback code of 0 counts as success. Any other code only shows the returned
                // message, so the form stays dirty.
                WxBankManager.bindBank(bankInfo) { code, message ->
                    hud.dismiss()
                    if (code != 0) {
                        ToastUtils.showShort(message)
                    } else {
                        // This must happen before `onBackPressed`; otherwise the back press would
                        // trigger the unsaved-changes dialog again.
                        form?.dirty = false
                        DialogUtils.showSuccessThen(this@SettleAccountBankSetActivity) { onBackPressed() }
                    }
                }
            }
        }
        form?.setValue("bank_no", WxBankManager.bankInfo.bankNo)
        form?.bindRecyclerView(recycler)
    }

}
