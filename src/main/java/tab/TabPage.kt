package tab

/** A page of a tabbed screen, with the title its tab shows. */
interface TabPage {
    var title: String
}
