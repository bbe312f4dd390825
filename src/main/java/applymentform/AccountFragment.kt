package applymentform

import com.dortabex.cashier.application.ShopConfig

/** The settlement account WeChat Pay pays the collected money into. */
class AccountFragment : MaterialFragment() {
    override fun fill() {
        val a = form.account
        choice("开户银行", a.bankName, ShopConfig.instance.bankNames.values.toList()) { a.bankName = it }
        text("银行账号", "填写银行卡号", a.accountNo, true) { a.accountNo = it }
        text("开户名称", "填写开户人或公司名称", a.accountName) { a.accountName = it }
    }

    override fun done() = form.isAccountDone()
    override fun missing() = form.missing().firstOrNull { it.contains("银行") || it.contains("开户") }
}
