package app.common.base.util

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * JSON text to and from the serializable models (kotlinx.serialization).
 */
object JsonUtil {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun <T> parse(deserializer: DeserializationStrategy<T>, text: String): T = json.decodeFromString(deserializer, text)

    fun <T> stringify(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)
}
