package rd

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * JSON of the server's replies and request bodies (kotlinx.serialization). Keys the models don't
 * declare are skipped, and values missing from a reply take the model's defaults.
 */
object ApiJson {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
    }

    fun <T> decode(deserializer: DeserializationStrategy<T>, text: String): T =
        json.decodeFromString(deserializer, text)

    fun <T> parse(deserializer: DeserializationStrategy<T>, text: String): T = decode(deserializer, text)

    object Codec {
        fun <T> encode(serializer: SerializationStrategy<T>, value: T): String =
            json.encodeToString(serializer, value)
    }

    fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, text: String): T = decode(deserializer, text)

    fun <T> fromJson(deserializer: DeserializationStrategy<T>, text: String): T = decode(deserializer, text)

    fun <T> encode(serializer: SerializationStrategy<T>, value: T): String = Codec.encode(serializer, value)
}
