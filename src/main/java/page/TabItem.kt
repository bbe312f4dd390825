package page

/** A page of a tabbed screen: the fragment a tab shows, with the tab's title. */
interface TabItem {
    fun setTabTitle(title: String)
    fun tabTitle(): String
}
