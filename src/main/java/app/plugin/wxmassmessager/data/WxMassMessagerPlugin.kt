/*
 * Describes the bulk WeChat messaging plugin to the plugin list: its key, icon, title, open flag
 * and target activity, plus the rows shown for it. loadLinks builds those rows synchronously from
 * the open flag and the local database, and returns them.
 */
package app.plugin.wxmassmessager.data

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.plugin.wxMassMessager.activity.PluginWxMassMessagerActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.ShopConfig
import com.fenbenor.data.ShopRepository

class WxMassMessagerPlugin : PluginItem {
    override val key: ShopConfig.ShopPluginType = ShopConfig.ShopPluginType.ShopPluginTypeWxMassMessage

    override val icon: Int = R.mipmap.wx_mass_messager
    override val title: String = "群发微信消息"

    /**
     * Backing store for isOpen; it starts false, so until something sets isOpen the plugin reports
     * itself disabled and loadLinks takes the unavailable branch.
     */
    private var open = false
    override var isOpen: Boolean
        get() = open
        set(value) {
            open = value
        }

    override fun getActivityClass(): Class<out BaseActivity> = PluginWxMassMessagerActivity::class.java

    /**
     * The plugin's own row always comes first. If the plugin is open, two member-count rows
     * follow; if it is closed, an optional row with the unavailable reason follows.
     */
    override fun loadLinks(completion: (List<Link<*>>) -> Unit): List<Link<*>> {
        val links = ArrayList<Link<*>>()

        // 添加插件本身的链接
        links.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))

        if (isOpen) {
            // 获取当前商家 ID
            val sid = ShopRepository.activeShop?.sid ?: 0

            // 添加会员人数链接
            val memberCount = CApp.database.userDao().countUsers(sid, 3)
            links.add(Link<Any>("", "会员人数", "${memberCount}人"))

            val subscribedCount = CApp.database.userDao().countUsersByRole(sid)
            links.add(Link<Any>("", "已订阅人数", "${subscribedCount}人"))
        } else {
            // An empty message means there is no reason to show, so a closed plugin then yields
            // only its own row.
            val pluginUnAvaiableString =  PluginManager.unavailableMessage(key)
            if(pluginUnAvaiableString != "") {
                val unOpenLink = Link<Any>("", PluginManager.unavailableMessage(key), "")
                links.add(unOpenLink)
            }
        }

        return links
    }
}
