package pd

/** Photos a form asks for, in groups: each group has a title, how many photos it takes, and the photos (uploaded urls). */
object Images {
    class ImageItem(var url: String)

    class ImageGroup(val title: String, val max: Int, val items: MutableList<ImageItem>)
}
