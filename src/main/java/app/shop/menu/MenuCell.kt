/*
 * Holds one menu row's icon, title, detail, tap callback and ShopMenu.MenuItem; cellType starts as
 * MENU, and the constructor only copies its arguments.
 */
package app.shop.menu

import com.dortabex.cashier.app.shop.model.ShopMenu

class MenuCell(icon: Int, title: String, detail: String, callback: ((ShopMenu.MenuItem) -> Unit)?, data: ShopMenu.MenuItem) {
    var cellType: CellType = CellType.MENU
    var icon: Int? = null
    var title: String = ""
    var detail: String = ""
    var callback: ((ShopMenu.MenuItem) -> Unit)? = null
    var data: ShopMenu.MenuItem

    init {
        this.icon = icon
        this.title = title
        this.detail = detail
        this.callback = callback
        this.data = data
    }
}
