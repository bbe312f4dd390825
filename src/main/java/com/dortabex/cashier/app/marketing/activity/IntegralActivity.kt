/*
 * Opens the points-mall plugin screen; the plugin and its type are set before super.onCreate runs,
 * and the title after it returns.
 */
package com.dortabex.cashier.app.marketing.activity

import android.os.Bundle
import com.dortabex.cashier.application.AppConstants
import app.plugin.integral.IntegralPlugin

class IntegralActivity : PluginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        this.plugin = IntegralPlugin()
        this.pluginType = AppConstants.ShopPluginType.ShopPluginTypeIntegral
        super.onCreate(savedInstanceState)
        title = "积分商城"
    }
}
