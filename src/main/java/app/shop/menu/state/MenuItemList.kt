/*
 * Builds the flat, typed row list for a sectioned menu from two shared lists. buildList emits a
 * header, an untitled section, every bucket, a second section, then every item. It retags each
 * element's type in place to match the block it lands in. title labels the header and the second
 * section, and subtitle appears only in the header.
 */
package app.shop.menu.state

import com.blankj.utilcode.util.LogUtils

object MenuItemList {
    val items = mutableListOf<Item>()
    var buckets = mutableListOf<Item>()
    var title = ""
    var subtitle = ""

    /**
     * Returns a new list on each call, but the bucket and item objects are the shared ones, and
     * their type is overwritten. An Item placed in both lists ends up typed Item, because items
     * are processed last.
     */
    fun buildList(): MutableList<Item> {
        val list = mutableListOf<Item>()

        list.add(
            Item(
                0, "定制$title", subtitle, true, ItemType.Header
            )
        )
        list.add(
            Item(0, "", "", true, ItemType.Section)
        )

        buckets.forEach {
            it.type = ItemType.Bucket
            list.add(it)
        }
        list.add(
            Item(
                0, "更多$title", "", true, ItemType.Section
            )
        )
        items.forEach {
            it.type = ItemType.Item
            list.add(it)
        }

        list.forEach { LogUtils.d(it.title, it.type) }
        return list
    }

    /**
     * code gives each row kind a fixed integer, from 0 for Header to 3 for Item.
     */
    enum class ItemType(val code: Int) {
        Header(0), Section(1), Bucket(2), Item(3)
    }

    data class Item(
        val icon: Int,
        val title: String,
        val obj: Any,
        val isLock: Boolean,
        var type: ItemType = ItemType.Item
    ) {
        val payload get() = obj
    }

    /** The name other callers build items with; payload is the item's obj. */
    fun MenuItem2(icon: Int, title: String, payload: Any, isLock: Boolean, type: ItemType = ItemType.Item) = Item(icon, title, payload, isLock, type)
}
