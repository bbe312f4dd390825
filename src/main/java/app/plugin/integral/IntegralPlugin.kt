/*
 * Builds the points-mall plugin's link list. It always adds a link to the gifts activity with an
 * enabled or disabled status. When enabled, it then adds two figures read synchronously from the
 * local member-card database for the active shop. When disabled, it adds the plugin's description
 * instead. Unlike the distribution plugin, it never calls completion, so the returned list is
 * final.
 */
package app.plugin.integral

import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.integral.activity.PluginIntegralGiftsActivity
import com.dortabex.cashier.app.plugin.main.PluginItem
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.ShopConfig
import com.fenbenor.data.ShopRepository

class IntegralPlugin : PluginItem {
    override val icon: Int
        get() = R.mipmap.gift_icon
    override val title: String
        get() = "积分商城"
    override val key: ShopConfig.ShopPluginType
        get() = ShopConfig.ShopPluginType.ShopPluginTypeIntegral
    override var isOpen = false

    override fun loadLinks(completion: (List<Link<*>>) -> Unit): List<Link<*>> {
        val arr = ArrayList<Link<*>>()
        arr.add(Link(icon, title, if (isOpen) "已启用" else "未启用", getActivityClass()))
        if (isOpen) {
            // Without an active shop, both queries run with sid 0.
            val sid = ShopRepository.activeShop?.sid ?: 0
            arr.add(Link<Any>("", "有积分的会员", CApp.database.memberCardDao().getTotalIntegral(sid).toString()+"人"))
            arr.add(Link<Any>("", "会员积分总结余", CApp.database.memberCardDao().countCards(sid).toString()))
        } else if (PluginManager.PluginTitles.descriptionFor(key) != "") {
            arr.add(Link<Any>("", PluginManager.PluginTitles.descriptionFor(key), ""))
        }
        return arr
    }

    /**
     * The first link built in loadLinks opens this activity.
     */
    override fun getActivityClass(): Class<out BaseActivity> =
        PluginIntegralGiftsActivity::class.java
}
