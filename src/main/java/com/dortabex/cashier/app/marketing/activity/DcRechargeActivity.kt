/*
 * Opens the member self-service recharge plugin screen; plugin and pluginType are assigned before
 * super.onCreate runs, and the title is set only after it returns.
 */
package com.dortabex.cashier.app.marketing.activity

import android.os.Bundle
import com.dortabex.cashier.application.AppConstants
import app.plugin.dcrecharge.DcRechargePlugin as DebitCardRechargePlugin

class DcRechargeActivity : PluginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        plugin = DebitCardRechargePlugin()
        this.pluginType = AppConstants.ShopPluginType.ShopPluginTypeDebitCardRecharge
        super.onCreate(savedInstanceState)
        title = "会员自主充值"
    }
}
