package entity

import kotlinx.serialization.Serializable

/** Models of the other version's marketing screens. */
object Models {
    object Alliance {
        /** An alliance's banner as the preview screen gets it ("nb" extra): its name, caption, page and whether it is on. */
        @Serializable
        data class Banner(
            val name: String = "",
            val label: String = "",
            val url: String = "",
            val enabled: Boolean = false
        ) {
            companion object {
                val type get() = serializer()
            }
        }
    }
}
