/*
 * Contract for one plugin entry: display text and icon, the activity that opens it, its shop
 * plugin type as key, an open flag, and a loader for its links.
 */
package com.dortabex.cashier.app.plugin.main

import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.ShopConfig

interface PluginItem{
    val title : String
    val icon : Int
    fun getActivityClass(): Class<out BaseActivity>
    val key : ShopConfig.ShopPluginType
    var isOpen:Boolean
    fun loadLinks(callback:(links:List<Link<*>>)->Unit):List<Link<*>>
}
