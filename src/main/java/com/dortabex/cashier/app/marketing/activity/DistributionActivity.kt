/*
 * Opens the member distribution plugin screen by assigning the plugin and its type before
 * super.onCreate, then setting the screen title afterwards.
 */
package com.dortabex.cashier.app.marketing.activity

import android.os.Bundle
import com.dortabex.cashier.application.AppConstants
import app.plugin.distribution.stats.DistributionPlugin

class DistributionActivity : PluginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        plugin = DistributionPlugin()
        this.pluginType = AppConstants.ShopPluginType.ShopPluginTypeDistribution
        super.onCreate(savedInstanceState)
        title = "会员分销"
    }
}
