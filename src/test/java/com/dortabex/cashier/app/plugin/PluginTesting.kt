package com.dortabex.cashier.app.plugin

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.TabLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.discover.DiscoverFragment
import app.ui.ids.ViewIds
import cashier.server.PluginSeeds
import cashier.server.Server
import com.dortabex.cashier.R
import com.dortabex.cashier.app.plugin.main.PluginManager
import com.dortabex.cashier.app.shop.activity.ShopActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.withText
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import com.google.gson.JsonObject
import org.junit.Assert.assertTrue

/** Plugin categories: the tabs of the marketing page. */
const val TAB_CUSTOMERS = 0
const val TAB_MESSAGES = 1
const val TAB_CASHIER = 2

/** A new shop on the stand-in, with ids that no earlier test used (the plugins cache their counters per shop). */
fun newShop(server: Server, name: String = "我的小店", phone: String = "13812345678"): ShopActivity {
    PluginSeeds.startIdsAt(server, 1000 + (System.nanoTime() / 1000 % 1_000_000).toInt() * 10)
    return openNewShop(name, phone)
}

/** The user taps the 营销 tab, then a category of plugins. */
fun ShopActivity.marketing(tab: Int): View {
    // back from another screen: the user looks at 首页 and comes back to 营销, which reloads the plugins
    findViewById<BottomNavigationView>(R.id.shop_nav).selectedItemId = R.id.shop_nav_index
    findViewById<BottomNavigationView>(R.id.shop_nav).selectedItemId = R.id.shop_nav_plugin
    var page: View? = null
    assertTrue("营销 not shown", waitUntil { page = supportFragmentManager.fragments.firstOrNull { it is DiscoverFragment }?.view; page != null })
    val tabs = page!!.findViewById<TabLayout>(ViewIds.discover_taber)
    // the plugin list follows the last tab tapped, which may be another than the one shown (PluginManager keeps it)
    if (tabs.selectedTabPosition == tab) tabs.getTabAt((tab + 1) % tabs.tabCount)!!.select()
    tabs.getTabAt(tab)!!.select()
    waitUntil(500) { false }
    // Robolectric keeps laying out only the screen started last; the main screen the user came back to is laid out here
    val decor = window.decorView
    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY))
    decor.layout(decor.left, decor.top, decor.right, decor.bottom)
    waitUntil(300) { false }
    decor.measure(View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY))
    decor.layout(decor.left, decor.top, decor.right, decor.bottom)
    return page!!
}

/** The detail text the row titled title shows next to it (form rows and link cells). */
fun View.detailOf(title: String): String {
    val row = withText(title).first().parent as ViewGroup
    return (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>()
        .filter { it.visibility == View.VISIBLE && it.text.toString() != title }.joinToString(" ") { it.text.toString() }
}

/** The user comes back to a screen of this kind: a new instance, started as the app started the old one. */
fun <T : Activity> reopen(old: T): T = org.robolectric.Robolectric.buildActivity(old.javaClass, old.intent).setup().get()

/** The plugin was switched on earlier (as PluginInfoActivity's 开启 does, through the server). */
fun enable(key: String) {
    var code = -1
    PluginManager.enablePlugin(key) { c, _ -> code = c }
    assertTrue("enabling $key failed", waitUntil { code == 0 })
}

/** The shop's phone, location and album were filled in earlier (shop editing), on the server and in the app. */
fun completeShopProfile(server: Server) {
    val shop = ShopRepository.activeShop!!
    shop.tel = "13812345678"
    shop.city = "杭州市"
    shop.district = "西湖区"
    shop.coordinate = "120.130663,30.240018"
    shop.albumJson = """{"bar":{"desc":"","list":["https://static.example/bar.jpg"]},"site":{"desc":"","list":["https://static.example/site.jpg"]},"wx_qr":{"desc":"","list":["https://static.example/qr.jpg"]}}"""
    CApp.database.shopDao().updateShop(shop)
    val row = server.table("shops").getAsJsonObject("${shop.sid}")
    row.addProperty("tel", shop.tel)
    row.addProperty("city", shop.city)
    row.addProperty("district", shop.district)
    row.addProperty("coordinate", shop.coordinate)
    row.addProperty("album", shop.albumJson)
    server.put("shops", "${shop.sid}", row)
}

/** A member of the active shop on the server, as the member sign-up (WeChat) stores it. */
fun seedMember(server: Server, name: String, fields: Map<String, Any> = emptyMap()): JsonObject {
    val uid = PluginSeeds.nextId(server)
    val u = JsonObject()
    u.addProperty("uid", uid)
    u.addProperty("sid", ShopRepository.activeShop!!.sid)
    u.addProperty("role", 3)
    u.addProperty("sex", 0)
    u.addProperty("privilege_data", 0)
    u.addProperty("real_name", name)
    u.addProperty("phone_number", "1390000" + (uid % 10000).toString().padStart(4, '0'))
    u.addProperty("unionid", "")
    u.addProperty("integral", 0)
    u.addProperty("arrears", 0)
    for ((k, v) in fields) if (v is Number) u.addProperty(k, v) else u.addProperty(k, v.toString())
    return server.put("users", "$uid", u)
}
