/*
 * Enumerates five kinds of menu cell, tagged with integers 0 to 4.
 */
package app.shop.menu

enum class CellType(value: Int) {
    MENU(0), SECTION(1), BILL(2), PANEL(3), CATE(4)
}
