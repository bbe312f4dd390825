/*
 * Holds the shop's sellable category setup in memory and keeps it in step with the server.
 * applyShop parses the shop's enabled-id list into model and its display-order list into
 * supportShowIds, and rebuildMenus then turns both into the MenuCell list the price list page
 * shows. initCategoryPanel fills the settings panel from the same state. saveCategorySettings,
 * disableMenuCate and syncMenuModel each send an edited JsonShop to the server, and change local
 * state, the active shop and the database only when the response code is 0. applyShop must run
 * before the enabled checks are used, because they all read model.
 */
package com.dortabex.cashier.app.shop.model

import app.shop.menu.MenuCell
import app.shop.menu.state.MenuItemList
import app.shop.menu.state.PrepaidCard
import com.blankj.utilcode.util.LogUtils
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync
import com.fenbenor.extension.forEach
import com.dortabex.cashier.R
import com.dortabex.cashier.app.shop.activity.ShopPriceListActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient2
import com.dortabex.cashier.utils.CoderHelper
import org.json.JSONArray

object ShopMenu {

    data class MenuItem(
        val cate: ShopCate,
        val name: String,
        val detail: String,
        val icon: Int
    )

    /**
     * Master catalogue of categories. Its order is the fallback display order when no saved order
     * exists, and it is also the order of the buildUserLinks results. loadModel drops any id that
     * is not in this array, and building menus or panel buckets skips such ids.
     */
    private val support: Array<MenuItem> = arrayOf(
        MenuItem(
            ShopCate.DiscountCard,
            "折扣储值卡",
            "全额预充值，享受按设置的折扣消费",
            R.mipmap.type_member_card
        ),
        MenuItem(
            ShopCate.SpecialPriceCard,
            "会员价储值卡",
            "全额预充值，享受按设置的会员价消费",
            R.mipmap.type_member_card
        ),
        MenuItem(
            ShopCate.CashBackCard,
            "返额储值卡",
            "充值享受送余额，按原价消费\n无需添加，开启后默认一人一张！",
            R.mipmap.type_member_card
        ),
        MenuItem(
            ShopCate.PrerogativeCard,
            "折扣特权卡",
            "购买后不需预充值，享受按设置的折扣消费",
            R.mipmap.type_member_card
        ),

        MenuItem(
            ShopCate.Project,
            "项目",
            "常规项目",
            R.mipmap.type_project
        ),

        MenuItem(
            ShopCate.CountingCard,
            "次卡",
            "疗程类项目、套盒、批量优惠项目服务卡",
            R.mipmap.type_number_card
        ),
        MenuItem(
            ShopCate.Product,
            "商品",
            "外卖商品",
            R.mipmap.type_product
        ),

        MenuItem(
            ShopCate.TimeCard,
            "时段卡",
            "指定的时间段内，不限次数消费的服务卡",
            R.mipmap.type_unlimit_card
        ),

        MenuItem(
            ShopCate.Surcharge,
            "附加费",
            "常规消费时额外产生的费用\n如：一次性毛巾、一次性床单等",
            R.mipmap.type_surcharge
        )

    )

    /**
     * Raw ids of enabled categories. loadModel admits only ids that match an entry in support, and
     * each successful server callback replaces the list with the one that was sent.
     */
    private var model = mutableListOf<Int>()

    // 按显示顺序排列的售卖类型，包括未开启的（用于页面展示）
    val menus = mutableListOf<MenuCell>()

    /**
     * Display order as raw ids. After loading, it also holds every enabled id, with any that the
     * saved order lacked appended at the end.
     */
    private var supportShowIds = mutableListOf<Int>()

    /**
     * Category being acted on. disableMenuCate and syncMenuModel dereference it with !!, so it
     * must be set before either is called.
     */
    var currentMenu: MenuItem? = null

    /**
     * The four setter methods below all assign only this field; none of them touches model or
     * menus.
     */
    var currentDebitCard: PrepaidCard? = null


    // 是否已开启编号为14的类型

    val hasEnabledModel: Boolean
        get() = model.contains(14)
    fun hasEnabledModel() = hasEnabledModel

    /**
     * Rebuilds menus from scratch in supportShowIds order. With an order of [A, B] where only B is
     * enabled, A becomes a '待开启' cell routed to shopMenuInfoAction and B a cell with an empty
     * status routed to cashBackAction. An id that has no support entry produces no cell.
     */
    private fun rebuildMenus() {
        menus.clear()
        // 根据supportShowIds的顺序重建menus
        for (id in supportShowIds) {
            val item = support.firstOrNull { it.cate.raw == id } ?: continue
            if (!model.contains(item.cate.raw)) {
                // 未开启的类型
                menus.add(
                    MenuCell(
                        item.icon,
                        item.name,
                        "待开启",
                        ShopPriceListActivity.shopMenuInfoAction,
                        item
                    )
                )
                continue
            }
            menus.add(
                MenuCell(
                    item.icon,
                    item.name,
                    "",
                    ShopPriceListActivity.cashBackAction,
                    item
                )
            )
        }
    }

    fun isMenuEnabled(item: MenuItem): Boolean {
        return model.contains(item.cate.raw)
    }
    
    fun isModelId(id:Int):Boolean{
        return model.contains(id)
    }
    
    fun isCateEnabled(cate: ShopCate):Boolean{
        return model.contains(cate.raw)
    }
    fun isCateEnabled(raw: Int) = model.contains(raw)
    /**
     * Returns ids, not MenuCells: the result is the same as filterEnabledIds.
     */
    fun menusOf(ids: List<Int>) = filterEnabledIds(ids)
    fun setModel(card: PrepaidCard?) { currentDebitCard = card }
    fun setCurrentCard(card: PrepaidCard?) { currentDebitCard = card }
    fun setMenuState(card: PrepaidCard?) { currentDebitCard = card }
    fun saveCategorySettings(card: PrepaidCard) { currentDebitCard = card }

    // 只保留已开启的类型ID
    fun filterEnabledIds(menuIds: List<Int>): List<Int> {
        // Keeps the input order and any duplicates; an empty input or an empty model yields an
        // empty list.
        return menuIds.filter { model.contains(it) }
    }

    /**
     * Matches on the raw value and throws if support has no entry, so callers must pass categories
     * that are listed in support.
     */
    private fun findMenuItem(cate: ShopCate): MenuItem {
        for(item in support){
            if(item.cate.raw == cate.raw){
                return item
            }
        }
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }

    // 是否是储值卡类型
    fun isStoredValueCard(cate: ShopCate):Boolean{
        return listOf(
            ShopCate.DiscountCard,                 // 折扣储值卡(全额预充值，享受按设置的折扣消费)
            ShopCate.SpecialPriceCard,             // 会员价储值卡(全额预充值，享受按设置的会员价消费)
            ShopCate.PrerogativeCard,             // 折扣特权卡(购买后不需预充值，享受按设置的折扣消费)
            ShopCate.CashBackCard,                 // 返额储值卡(充值享受送余额，按原价消费)
        ).contains(cate)
    }

    // 是否为卡类型（储值卡、特权卡、次卡、时段卡）
    fun isLimitedCardCate(cate: ShopCate):Boolean{
        // The four stored-value categories from isStoredValueCard plus CountingCard and TimeCard;
        // buildUserLinks gives exactly these the '开卡' label.
        return listOf(
            ShopCate.DiscountCard,                 // 折扣储值卡(全额预充值，享受按设置的折扣消费)
            ShopCate.SpecialPriceCard,             // 会员价储值卡(全额预充值，享受按设置的会员价消费)
            ShopCate.CashBackCard,                 // 返额储值卡(充值享受送余额，按原价消费)
            ShopCate.PrerogativeCard,             // 折扣特权卡(购买后不需预充值，享受按设置的折扣消费)
            ShopCate.CountingCard,                 // 次卡(疗程类项目、套盒、批量优惠项目服务卡)
            ShopCate.TimeCard                      // 时段卡(指定的时间段内，不限次数消费的服务卡)
        ).contains(cate)
    }


    // 加载[所有可供设置显示（枚举值）列表]
    private fun loadSupportShowIds(s: String?) {
        try {
            // If parsing throws here, the clear below is never reached, so the previous order
            // survives. The empty check then falls back to support only if there was no earlier
            // order.
            val menus = JSONArray(s)
            supportShowIds.clear()

            menus.forEach {
                // Entries that are not Int are skipped.
                if (it is Int) {
                    supportShowIds.add(it)
                }
            }
        } catch (e: Exception) {
            LogUtils.d(s)
            e.printStackTrace()
        }

        // Reached with an empty list when the input was an empty array or could not be parsed with
        // no earlier order; support order is then used.
        if (supportShowIds.size == 0) {
            // 如果没有显示顺序，就直接添加所有的类型
            supportShowIds = support.map {
                it.cate.raw
            }.toMutableList()
        }

        // 已开启但不在显示列表中的类型，也添加进去
        for (id in model) {
            // Relies on loadModel having run first, which applyShop ensures. Enabled ids missing
            // from the saved order go to the end, so each enabled category still gets a cell.
            if (!supportShowIds.contains(id)) {
                supportShowIds.add(id)
            }
        }
    }

    private fun loadModel(s: String?) {
        try {
            // Each Int entry is added once for every support entry that matches it; unknown ids
            // and non-Int values are dropped, and any parse exception leaves model empty.
            val menuList = JSONArray(s)
            model.clear()

            menuList.forEach { id ->
                if (id is Int) {
                    support.forEach {
                        if (it.cate.raw == id) {
                            model.add(id)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 解析失败时视为未开启任何类型
            model.clear()
        }
    }

    /**
     * The order matters: loadModel fills model, loadSupportShowIds then appends enabled ids to the
     * display order, and rebuildMenus reads both.
     */
    fun applyShop(shop: ShopRepository.Shop) {
        loadModel(shop.menu)
        loadSupportShowIds(shop.menuIndex)
        rebuildMenus()
    }

    /**
     * This overload only returns the links from buildUserLinks and changes no state.
     */
    fun applyShop(user: UserSync.User) = buildUserLinks(user)

    // 为用户生成可售卖类型的链接
    fun buildUserLinks(user:UserSync.User):List<Link<Any>>{
        
        val links = mutableListOf<Link<Any>>()
        // A uid of zero or less gets only Project and Product, each only if enabled, in that
        // order.
        if(user.uid <=0){
            // 散客
            listOf(
                ShopCate.Project,
                ShopCate.Product,
            ).forEach {
                if (isCateEnabled(it)) {
                    // 如果在可卖model中
                    val item = findMenuItem(it)
                    links.add(
                        Link<Any>(item.icon, item.name, "", item as Any)
                    )
                }
            }
        }else{
            // Walks support in its order. Enabled card categories get the '开卡' label, other
            // enabled categories an empty label, and Surcharge never yields a link.
            support.forEach {item->
                when {
                    // 卡类型，显示为开卡
                    isLimitedCardCate(item.cate) -> {
                        if (isCateEnabled(item.cate)) {
                            // 如果在可卖model中
                            links.add(
                                Link(item.icon, item.name, "开卡", item as Any)
                            )
                        }

                    }
                    // 其它类型（附加费除外）
                    item.cate != ShopCate.Surcharge -> {
                        if (isCateEnabled(item.cate)) {
                            // 如果在可卖model中
                            links.add(
                                Link<Any>(item.icon, item.name, "", item as Any)
                            )
                        }

                    }
                }
            }

        }
        
        
        return links.toList()



    }

    /**
     * Fills the shared MenuItemList. buckets gets the categories in current display order with
     * their enabled flag, and items gets the remaining support entries.
     */
    fun initCategoryPanel() {
        MenuItemList.title = "售卖类型"
        MenuItemList.subtitle = "快速管理价目表中售卖类型的显示情况及显示顺序。"
        MenuItemList.buckets.clear()
        MenuItemList.items.clear()

        // 先跟系统状态走，按顺序添加到bucket里面
        for (id in supportShowIds) {
            // 根据每个ID则获取对应的item
            val item = support.firstOrNull { it.cate.raw == id } ?: continue
            MenuItemList.buckets.add(
                MenuItemList.MenuItem2(
                    item.icon,
                    item.name,
                    item,
                    model.contains(item.cate.raw)
                )
            )
        }
        // 所有项目添加进去，用于显示，去重
        for (item in support) {
            val e = MenuItemList.MenuItem2(
                item.icon,
                item.name,
                item,
                model.contains(item.cate.raw)
            )
            // Whether an entry is treated as already shown depends on how MenuItem2 compares
            // equal; both loops build the enabled flag the same way.
            if (!MenuItemList.buckets.contains(e)) {
                MenuItemList.items.add(e)
            }
        }

    }

    /**
     * Uses the bucket order as the new display order. Every bucket payload must be a MenuItem, and
     * ShopRepository.activeShop must be non-null.
     */
    fun saveCategorySettings(completion: (Int, String) -> Unit) {
        val ids = mutableListOf<Int>()
        
        MenuItemList.buckets.forEach {
            val id = (it.payload as MenuItem).cate.raw
            ids.add(id)
        }
        val shop = JsonShop()
        // Copies the active shop's current fields, so the PUT sends them unchanged except for
        // menu_index.
        shop.read(ShopRepository.activeShop!!)
        shop.menu_index = ids
        LogUtils.d(CoderHelper.encode(shop))
        // completion runs for every response code. The local order, the active shop and the
        // database change only on code 0.
        ApiClient2("shop").put(CoderHelper.encode(shop)) { code: Int, info: String, _: Any ->
            if (code == 0) {
                // 成功了
                supportShowIds = ids
                // model is not touched here, so the enabled state of the rebuilt cells stays as
                // before.
                rebuildMenus()
                shop.write(ShopRepository.activeShop!!)
                CApp.database.shopDao().updateShop(ShopRepository.activeShop!!)

            }
            completion(code, info)
        }
    }

    /**
     * Sends model without the current category as the new enabled list; every occurrence of that
     * id is left out.
     */
    fun disableMenuCate(completion: (Int, String) -> Unit) {
        val menus = mutableListOf<Int>()
        model.forEach {
            if (it != currentMenu!!.cate.raw)
                menus.add(it)
        }
        val shop = JsonShop()
        shop.read(ShopRepository.activeShop!!)
        shop.menu = menus.toMutableList()

        ApiClient2("shop").put(
            CoderHelper.encode(shop)
        ) { code, info, _ ->
            if (code == 0) {
                // 成功了
                model = shop.menu
                rebuildMenus()
                shop.write(ShopRepository.activeShop!!)
                CApp.database.shopDao().updateShop(ShopRepository.activeShop!!)
            }
            completion(code, info)

        }
    }

    /**
     * Sends model with the current category appended at the end as the new enabled list.
     */
    fun syncMenuModel(completion: (Int, String) -> Unit) {

        val l = JSONArray(model)
        l.put(currentMenu?.cate?.raw)

        val shop = JsonShop()
        shop.read(ShopRepository.activeShop!!)

        // Works on a copy, so model itself stays unchanged if the request fails.
        shop.menu = model.toMutableList()
        val list = shop.menu
        list.add(currentMenu!!.cate.raw)

        // 更新后台
        ApiClient2("shop").put(
            CoderHelper.encode(shop)
        ) { code, info, _ ->

            if (code == 0) {
                // 更新成功

                model = shop.menu

                rebuildMenus()

                // Writes the accepted fields back into the active shop before storing it through
                // shopDao.
                shop.write(ShopRepository.activeShop!!)
                CApp.database.shopDao().updateShop(ShopRepository.activeShop!!)
            }
            completion(code, info)
        }
    }
}
