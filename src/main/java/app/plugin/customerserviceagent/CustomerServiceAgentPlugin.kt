/*
 * Builds the plugin-list entry for the customer-service WeChat QR feature. It always includes a
 * header row showing whether the plugin is on. When the plugin is on, it adds two detail rows
 * whose texts come from CustomerServiceAgentState. loadLinks returns rows built from the state's
 * current texts and asks the state to refresh. The refresh callback rebuilds the same three rows
 * and hands them to completion.
 */
package app.plugin.customerserviceagent

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.customerServiceAgent.activity.PluginCustomerServiceAgentActivity
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig

/**
 * CustomerServiceAgentPlugin
 *  客服微信二维码
 */
class CustomerServiceAgentPlugin : PluginItem {

    override val key: ShopConfig.ShopPluginType = ShopConfig.ShopPluginType.ShopPluginTypeCustomerServiceAgent
    override val icon: Int = R.mipmap.qr_icon
    override val title: String = "客服微信二维码"
    override fun getActivityClass(): Class<out BaseActivity> = PluginCustomerServiceAgentActivity::class.java
    // 是否开启
    private var opened = false
    override var isOpen: Boolean
        get() = opened
        set(value) {
            opened = value
        }
    /**
     * Returns rows at once, using whatever texts the state holds now. When a fetch returns,
     * completion later gets a rebuilt list with the fresh texts.
     */
    override fun loadLinks(completion: (List<Link<*>>) -> Unit): List<Link<*>> {
        var links = mutableListOf<Link<*>>()
        links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
        if (isOpen) {
            // fetchStatus sends no request when the shop is unchanged and under ten minutes have
            // passed. In that case completion is never called, and the caller only gets the list
            // returned below.
            CustomerServiceAgentState.fetchStatus {
                // A new list is assigned here, so the callback does not append to the list already
                // handed back to the caller.
                links = mutableListOf()
                links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
                links.add(Link<Any>("", "微信二维码", CustomerServiceAgentState.statusText))
                links.add(Link<Any>("", "分发次数", CustomerServiceAgentState.timesText))
                completion(links)
            }

            // These rows use whatever texts the state holds now. That is "获取中" for the times row
            // if the call above just started a request.
            links.add(Link<Any>("", "微信二维码", CustomerServiceAgentState.statusText))
            links.add(Link<Any>("", "分发次数", CustomerServiceAgentState.timesText))
        } else {
            // When the plugin is closed, a second row shows PluginManager's title for this key.
            // The row is left out when that title is empty.
            if (PluginManager.PluginTitles.titleOf(key) != "") {
                links.add(Link<Any>("", PluginManager.PluginTitles.titleOf(key), ""))
            }
        }
        return links
    }
}
