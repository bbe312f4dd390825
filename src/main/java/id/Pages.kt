package id

/** The kinds of marketing page screens (gc.ItemListActivity) show. */
object Pages {
    enum class PageType(val label: String) {
        JkjCk("卡拓全城")
    }
}
