package ld

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dortabex.cashier.R

/**
 * View binding of layout fund_withdraw.
 */
class FundWithdrawBinding private constructor(val root: View) {
    val balanceText: TextView = root.findViewById(R.id.fund_withdraw_balance_text)
    val icon: ImageView = root.findViewById(R.id.fund_withdraw_icon)
    val guideButton: View = root.findViewById(R.id.fund_withdraw_guide_btn)
    val fundWithdraw2wxBtn: Button = root.findViewById(R.id.fund_withdraw_2wx_btn)
    val fundWithdrawAutoBtn: Button = root.findViewById(R.id.fund_withdraw_auto_btn)

    companion object {
        fun inflate(inflater: LayoutInflater): FundWithdrawBinding =
            bind(inflater.inflate(R.layout.fund_withdraw, null, false))

        fun bind(view: View): FundWithdrawBinding = FundWithdrawBinding(view)
    }
}
