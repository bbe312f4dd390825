package help

/** One help article: its page, title, subtitle and icon image. */
data class HelpLink(private val url: String, private val title: String, private val subtitle: String, private val icon: String) {
    fun url() = url
    fun title() = title
    fun subtitle() = subtitle
    fun icon() = icon
}
