/*
 * Describes the red pack group plugin for the plugin menu: its key, icon, title and the screen it
 * opens. loadLinks returns a menu list at once, with visitor and member rows when isOpen is true.
 * It may later hand a rebuilt list to its completion once RedPackGroupManager.refreshStatus calls
 * back.
 */
package app.plugin.redpackgroup

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.plugin.redPackGroup.activity.PluginRedPackGroupActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig.ShopPluginType

class RedPackGroupPlugin : PluginItem {
    override val key: ShopPluginType
        get() = ShopPluginType.ShopPluginTypeRedPackGroup
    override val icon: Int
        get() = R.mipmap.menu_plugin

    override val title: String
        get() = "红包拼团拓客"

    /**
     * Chooses between the enabled and disabled status text, and decides whether the visitor and
     * member rows are shown.
     */
    override var isOpen = false
    override fun getActivityClass(): Class<out BaseActivity> = PluginRedPackGroupActivity::class.java

    override fun loadLinks(completion: (links: List<Link<*>>) -> Unit): List<Link<*>> {
        var links: ArrayList<Link<*>> = arrayListOf()
        links.add(Link(
                icon,
                title,
                if (isOpen) "已启用" else "未启用",
                getActivityClass()
        ))

        if (isOpen) {
            // The callback runs only after a fresh fetch succeeds or fails. Within ten minutes for
            // the same shop, only the returned list carries the counts.
            RedPackGroupManager.refreshStatus {
                // A fresh list is built instead of reusing the one already returned, so the caller
                // receives a separate list holding the updated counts.
                links = arrayListOf()
                links.add(Link(
                        icon,
                        title,
                        if (isOpen) "已启用" else "未启用",
                        getActivityClass()
                ))

                links.add(Link<Any>("", "浏览人数", RedPackGroupManager.visitors))
                links.add(Link<Any>("", "拓得新会员", RedPackGroupManager.members))
                completion(links)
            }
            // The list returned right away shows whatever the manager's strings hold now, such as
            // cached counts or the loading text.
            links.add(Link<Any>("", "浏览人数", RedPackGroupManager.visitors))
            links.add(Link<Any>("", "拓得新会员", RedPackGroupManager.members))

        } else if (PluginManager.PluginTitles.titleOf(key) != "") {
            links.add(
                    Link<Any>(
                            "",
                            PluginManager.PluginTitles.titleOf(key),
                            ""
                    )
            )
        }

        return links
    }
}
