/*
 * Opens the WeChat mass-messaging plugin screen, assigning plugin and pluginType before the base
 * onCreate runs and setting the title once it returns.
 */
package com.dortabex.cashier.app.marketing.activity

import android.os.Bundle
import com.dortabex.cashier.application.AppConstants
import app.plugin.wxmassmessager.data.WxMassMessagerPlugin as WxMassMessagePlugin

class WxMassMessageActivity : PluginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        this.plugin = WxMassMessagePlugin()
        this.pluginType = AppConstants.ShopPluginType.ShopPluginTypeWxMassMessage
        super.onCreate(savedInstanceState)
        title = "微信群发"
    }
}
