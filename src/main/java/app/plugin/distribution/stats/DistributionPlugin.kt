package app.plugin.distribution.stats

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.distribution.activity.PluginDistributionActivity
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig

class DistributionPlugin : PluginItem {
    override val icon: Int
        get() = R.mipmap.plugin_distribution
    override val title: String
        get() = "会员三级分销"

    override val key: ShopConfig.ShopPluginType
        get() = ShopConfig.ShopPluginType.ShopPluginTypeDistribution

    override var isOpen = false

    /**
     * Returns at once with the current cached strings. fetchStats sets them to "获取中" synchronously
     * when it starts a refresh. The rebuilt list reaches completion when the fetch succeeds or fails.
     */
    override fun loadLinks(completion: (List<Link<*>>) -> Unit): List<Link<*>> {
        var links = ArrayList<Link<*>>()
        links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
        if (isOpen) {
            // Returns the cached values now and delivers a rebuilt list once fresh stats arrive
            DistributionStats.fetchStats {
                // A new list is built so the list already returned to the caller is not changed
                // later from the callback.
                links = ArrayList()
                links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
                links.add(Link<Any>("", "本月新拓得会员", DistributionStats.currentMonthMembers))
                links.add(Link<Any>("", "累计拓得会员", DistributionStats.totalMembers))
                completion(links)
            }
            links.add(Link<Any>("", "本月新拓得会员", DistributionStats.currentMonthMembers))
            links.add(Link<Any>("", "累计拓得会员", DistributionStats.totalMembers))
        } else if (PluginManager.PluginTitles.descriptionFor(key) != "") {
            links.add(Link<Any>("", PluginManager.PluginTitles.descriptionFor(key), ""))
        }
        return links
    }

    override fun getActivityClass(): Class<out BaseActivity> =
        PluginDistributionActivity::class.java
}
