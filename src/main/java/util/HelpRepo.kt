package util

import help.HelpLink

/**
 * The help articles the screens list under 帮助. The app keeps none of its own: config() is null
 * until a configuration with links is set.
 */
object HelpRepo {
    class Config(private val links: List<HelpLink>) {
        fun helpLinks() = links
    }

    private var config: Config? = null

    fun config(): Config? = config

    fun setConfig(config: Config?) {
        this.config = config
    }
}
