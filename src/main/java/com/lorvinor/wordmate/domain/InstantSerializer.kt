/*
 * Converts Instant values to and from strings for kotlinx.serialization: decoding parses an
 * ISO-8601 timestamp that carries a zone offset, and encoding writes Instant.toString(), which is
 * UTC with a Z suffix.
 */
package com.lorvinor.wordmate.domain

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object InstantSerializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)
    /**
     * Text without a zone offset fails with DateTimeParseException; any offset is normalized to
     * the same instant.
     */
    override fun deserialize(decoder: Decoder): Instant = OffsetDateTime.parse(decoder.decodeString()).toInstant()
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())
}
