/*
 * Checks stored JSON before parsing it. Bytes decode as strict UTF-8, so malformed input throws
 * instead of being replaced. objectValue checks the length limit, then that the text can be
 * encoded, then every token, and only then parses, so any failure throws.
 */
package org.fenvirex.communicator

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import java.nio.ByteBuffer
import org.json.JSONObject

object StoredJson {
    fun text(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()

    fun objectValue(value: String, maxChars: Int): JSONObject {
        require(value.length <= maxChars)
        requireText(value)
        // The token pass runs first so that deep nesting is rejected before JSONObject builds the
        // tree.
        JsonReader(StringReader(value)).use { reader -> reader.validate() }
        return JSONObject(value)
    }

    // Walks the whole document, limiting nesting depth to 64 and checking every name and value.
    private fun JsonReader.validate() {
        var depth = 0
        while (true) {
            when (peek()) {
                JsonToken.BEGIN_OBJECT -> {
                    // Because of the pre-increment, 64 nested containers pass and the 65th throws.
                    require(++depth <= 64)
                    beginObject()
                }
                JsonToken.END_OBJECT -> {
                    endObject()
                    depth--
                }
                JsonToken.BEGIN_ARRAY -> {
                    require(++depth <= 64)
                    beginArray()
                }
                JsonToken.END_ARRAY -> {
                    endArray()
                    depth--
                }
                JsonToken.NAME -> requireText(nextName())
                // Numbers are read as strings so that their text is checked too.
                JsonToken.STRING, JsonToken.NUMBER -> requireText(nextString())
                JsonToken.BOOLEAN -> nextBoolean()
                JsonToken.NULL -> nextNull()
                JsonToken.END_DOCUMENT -> {
                    require(depth == 0)
                    return
                }
                else -> error("Unsupported stored JSON token")
            }
        }
    }

    /**
     * Fails for text UTF-8 cannot encode, such as an unpaired surrogate.
     */
    fun requireText(value: String) = require(Charsets.UTF_8.newEncoder().canEncode(value))
}
