/*
 * Builds the plugin-list entry for member self-service recharge. It always includes a header row
 * with the on/off status. When the plugin is on, it adds this month's recharge count and amount
 * taken from DcRechargeState. loadLinks returns rows built from the cached texts and registers a
 * callback that rebuilds the same three rows once fetchStatistics reports back.
 */
package app.plugin.dcrecharge

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.dcRecharge.activity.PluginDcRechargeActivity
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig

/**
 * DcRecharge
 *
 */
class DcRechargePlugin : PluginItem {

    override val key: ShopConfig.ShopPluginType = ShopConfig.ShopPluginType.ShopPluginTypeDebitCardRecharge
    override val icon: Int = R.mipmap.dc_recharge_icon
    override val title: String = "会员自主充值"
    override fun getActivityClass(): Class<out BaseActivity> = PluginDcRechargeActivity::class.java
    // 是否开启
    private var opened = false
    /**
     * Backed by the private opened flag, which starts false, so the closed layout is used until
     * isOpen is set.
     */
    override var isOpen: Boolean
        get() = opened
        set(value) {
            opened = value
        }
    /**
     * Gives back rows at once. Completion fires only when fetchStatistics sends a request that
     * returns an object or fails.
     */
    override fun loadLinks(completion: (List<Link<*>>) -> Unit): List<Link<*>> {
        var links = mutableListOf<Link<*>>()
        links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
        if (isOpen) {
            // fetchStatistics skips the request for the same shop within ten minutes. In that case
            // the rows returned below, with cached texts, are all the caller receives.
            DcRechargeState.fetchStatistics {
                links = mutableListOf()
                links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
                links.add(Link<Any>("", "本月充值笔数", DcRechargeState.countText))
                links.add(Link<Any>("", "本月充值金额", DcRechargeState.amountText))
                completion(links)
            }

            // The texts here are the cached ones, or "获取中" if the call above just started a
            // request.
            links.add(Link<Any>("", "本月充值笔数", DcRechargeState.countText))
            links.add(Link<Any>("", "本月充值金额", DcRechargeState.amountText))
        } else {
            // When the plugin is closed, PluginManager's title for this key is added as a row only
            // if it is not empty.
            if (PluginManager.PluginTitles.titleOf(key) != "") {
                links.add(Link<Any>("", PluginManager.PluginTitles.titleOf(key), ""))
            }
        }
        return links
    }
}
