package com.dortabex.cashier.extension

import com.fenbenor.extension.fmt
import com.fenbenor.extension.toDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.util.Date

/**
 * Dates in the server's JSON: written as the app's ISO 8601 text (Date.fmt), read from any form
 * String.toDate accepts (ISO 8601 with or without fraction, or yyyy-MM-dd).
 */
object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.dortabex.cashier.extension.DateSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeString(value.fmt())
    }

    override fun deserialize(decoder: Decoder): Date {
        val text = decoder.decodeString()
        return text.toDate() ?: throw SerializationException("not a date: $text")
    }
}
