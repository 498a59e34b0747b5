/*
 * Checks a version 2 text envelope and writes it as a five-field JSON object in UTF-8 bytes; a
 * failed check throws IllegalArgumentException.
 */
package org.fenvirex.communicator

import android.util.JsonWriter
import java.io.IOException
import java.io.StringWriter

class ProtocolBridge {
    val availability = TransportAvailability.UNAVAILABLE

    /**
     * Serialises a version 2 text envelope as UTF-8 JSON after validating its
     * identifiers and text.
     */
    @Throws(IOException::class)
    fun encodeCurrentText(envelope: CurrentTextEnvelope): ByteArray {
        require(envelope.version == 2)
        // Each id must be non-empty, at most 512 UTF-8 bytes, free of NUL and encodable, so lone
        // surrogates are rejected.
        listOf(envelope.messageId, envelope.identityId, envelope.deviceId).forEach { id ->
            require(id.isNotEmpty() &&
                id.toByteArray(Charsets.UTF_8).size <= 512 &&
                '\u0000' !in id)
            require(Charsets.UTF_8.newEncoder().canEncode(id))
        }
        // The limit counts UTF-8 bytes, so 16384 ASCII characters pass but 16384 two-byte
        // characters, 32768 bytes, fail.
        require(envelope.text.isNotEmpty() &&
            envelope.text.toByteArray(Charsets.UTF_8).size <= 16384)
        require(Charsets.UTF_8.newEncoder().canEncode(envelope.text))
        val output = StringWriter()
        JsonWriter(output).use { writer ->
            writer.beginObject()
                .name("version").value(envelope.version.toLong())
                .name("message_id").value(envelope.messageId)
                .name("identity_id").value(envelope.identityId)
                .name("device_id").value(envelope.deviceId)
                .name("text").value(envelope.text)
                .endObject()
        }
        // Kotlin's toByteArray defaults to UTF-8, matching the byte limits checked above.
        return output.toString().toByteArray()
    }
}
