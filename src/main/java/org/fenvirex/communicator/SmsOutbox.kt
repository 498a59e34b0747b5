/*
 * Stores an SmsLedger of queued outgoing messages and incoming receipts in DraftStore. save turns
 * it into versioned JSON, encodes the UTF-8 bytes as Base64 and splits the text into fixed-size
 * chunks written as Draft records. load joins the chunks, checks them, decodes them and parses the
 * result back. encode and decode both call validate, so the same limits hold when writing and
 * reading. save needs a load that completed first.
 */
package org.fenvirex.communicator

import android.content.Context
import android.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SmsOutbox(context: Context, name: String = "sms-outbox") {
    private val encrypted = DraftStore(context, name)
    /**
     * Set true only when load returns without throwing, and checked by save.
     */
    private var loaded = false

    fun load(): SmsLedger {
        // Reset first so that a load which throws leaves save blocked.
        loaded = false
        val parts = encrypted.load()
        // Nothing stored yields an empty ledger, which counts as a successful load.
        if (parts.isEmpty()) return SmsLedger().also { loaded = true }
        // 80 parts of 12,000 characters would be 960,000, already above the joined limit checked
        // below.
        require(parts.size <= 80)
        parts.forEachIndexed { index, part ->
            require(part.id == partId(index))
            require(part.recipient == marker)
            require(part.transport == null)
        }
        // Joining the bodies in stored order reverses the chunking done in save.
        val encoded = parts.joinToString("") { it.body }
        require(encoded.length <= 900_000)
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        return try {
            decode(String(bytes, Charsets.UTF_8))
        } finally {
            // The decoded byte buffer is zeroed whether parsing succeeds or throws.
            bytes.fill(0)
        }.also { loaded = true }
    }

    fun save(value: SmsLedger) {
        // Throws IllegalStateException unless a load has completed since construction.
        check(loaded)
        // Reads the stored data again. If it throws, nothing is written and loaded stays false.
        // The returned ledger is discarded.
        load()
        val bytes = encode(value).toByteArray(Charsets.UTF_8)
        // 650,000 bytes in Base64 make 216,667 four-character groups, which is 866,668 characters
        // and stays under the 900,000 check.
        require(bytes.size <= 650_000)
        val encoded = try {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            bytes.fill(0)
        }
        require(encoded.length <= 900_000)
        // For example, 30,000 characters become parts of 12,000, 12,000 and 6,000 with ids
        // partId(0) to partId(2). The largest allowed text gives at most 73 parts, within load's
        // limit of 80.
        encrypted.save(encoded.chunked(12_000).mapIndexed { index, part ->
            Draft(partId(index), marker, part, null, 0L)
        })
    }

    /**
     * Validates first, then writes fixed keys: "due" and "created" hold dueAtMillis and
     * createdAtMillis. A null providerId is written as JSON null.
     */
    internal fun encode(value: SmsLedger): String {
        validate(value)
        val root = JSONObject()
            .put("version", 1)
        val outgoing = JSONArray()
        value.outgoing.forEach { item ->
            outgoing.put(JSONObject()
                .put("id", item.id)
                .put("address", item.address)
                .put("body", item.body)
                .put("subscriptionId", item.subscriptionId)
                .put("due", item.dueAtMillis)
                .put("created", item.createdAtMillis)
                .put("state", item.state.name)
                .put("providerId", item.providerId ?: JSONObject.NULL)
                .put("token", item.token)
                .put("session", item.session)
                .put("handoffAt", item.handoffAt)
                .put("sent", item.sent.ints())
                .put("delivery", item.delivery.ints())
                .put("detail", item.detail))
        }
        root.put("outgoing", outgoing)
        val incoming = JSONArray()
        value.incoming.forEach { item ->
            incoming.put(JSONObject()
                .put("hash", item.hash)
                .put("address", item.address)
                .put("body", item.body)
                .put("date", item.date)
                .put("dateSent", item.dateSent)
                .put("subscriptionId", item.subscriptionId)
                .put("providerId", item.providerId ?: JSONObject.NULL))
        }
        root.put("incoming", incoming)
        val text = root.toString()
        // This counts characters. The byte limit is checked in save, because multi-byte characters
        // can make the UTF-8 form longer.
        require(text.length <= 650_000)
        // Rejects text the UTF-8 encoder cannot encode, such as unpaired surrogates.
        require(Charsets.UTF_8.newEncoder().canEncode(text))
        return text
    }

    /**
     * Missing keys or wrong types make the JSON getters throw. An unknown state name makes valueOf
     * throw. The built ledger is then validated.
     */
    internal fun decode(json: String): SmsLedger {
        require(json.length <= 650_000)
        val decoded = JSONObject(json)
        require(decoded.getInt("version") == 1)
        val outgoing = decoded.getJSONArray("outgoing")
        val incoming = decoded.getJSONArray("incoming")
        // The counts are checked before any entry is built.
        require(outgoing.length() <= 50)
        require(incoming.length() <= 512)
        return SmsLedger(
            outgoing = (0 until outgoing.length()).map {
                val item = outgoing.getJSONObject(it)
                SmsQueued(
                    id = item.getString("id"),
                    address = item.getString("address"),
                    body = item.getString("body"),
                    subscriptionId = item.getInt("subscriptionId"),
                    dueAtMillis = item.getLong("due"),
                    createdAtMillis = item.getLong("created"),
                    state = SmsOutboxState.valueOf(item.getString("state")),
                    providerId = if (item.isNull("providerId")) null else item.getLong("providerId"),
                    token = item.getString("token"),
                    session = item.getString("session"),
                    handoffAt = item.getLong("handoffAt"),
                    sent = item.getJSONArray("sent").readInts(),
                    delivery = item.getJSONArray("delivery").readInts(),
                    detail = item.getString("detail")
                )
            },
            incoming = (0 until incoming.length()).map {
                val item = incoming.getJSONObject(it)
                SmsIncomingReceipt(
                    hash = item.getString("hash"),
                    address = item.getString("address"),
                    body = item.getString("body"),
                    date = item.getLong("date"),
                    subscriptionId = item.getInt("subscriptionId"),
                    providerId = if (item.isNull("providerId")) null else item.getLong("providerId"),
                    dateSent = item.getLong("dateSent")
                )
            }
        ).also(::validate)
    }

    /**
     * Every failure raises IllegalArgumentException through require.
     */
    private fun validate(value: SmsLedger) {
        require(value.outgoing.size <= 50)
        require(value.incoming.size <= 512)
        // Duplicate ids shrink the set, so any repeat fails.
        require(value.outgoing.map { it.id }.toSet().size == value.outgoing.size)
        require(value.incoming.map { it.hash }.toSet().size == value.incoming.size)
        value.outgoing.forEach { item ->
            require(UUID.fromString(item.id).toString() == item.id)
            require(UUID.fromString(item.token).toString() == item.token)
            require(item.address.length in 1..256)
            require(item.body.length in 1..16_000)
            require(item.subscriptionId >= 0)
            require(item.createdAtMillis >= 0L)
            require(item.dueAtMillis >= 0L)
            require(item.handoffAt >= 0L)
            require(item.detail.length <= 400)
            require(item.session.length <= 36)
            require(item.sent.size <= 100)
            // Sent and delivery entries pair up by index.
            require(item.delivery.size == item.sent.size)
            item.providerId?.let { require(it > 0L) }
        }
        value.incoming.forEach { item ->
            require(item.hash.matches(Regex("[0-9a-f]{64}")))
            require(item.address.length in 1..256)
            require(item.body.length <= 16_000)
            require(item.date >= 0L)
            require(item.dateSent >= 0L)
            require(item.providerId == null || item.providerId > 0L)
            // A receipt with a providerId must have an empty body.
            require(item.providerId == null || item.body.isEmpty())
        }
    }

    /**
     * Null entries become JSON null, so the positions in the list are kept.
     */
    private fun List<Int?>.ints() = JSONArray().also { array -> forEach { array.put(it ?: JSONObject.NULL) } }
    private fun JSONArray.readInts(): List<Int?> {
        require(length() <= 100)
        // JSON nulls read back as null, keeping each index aligned with the other list.
        return (0 until length()).map { if (isNull(it)) null else getInt(it) }
    }
    // Stored parts get fixed, position-based ids so their order can be checked on load.
    private fun partId(index: Int) = UUID(0L, index + 1L).toString()
    private companion object {
        // Written as the recipient of every part and required on load.
        const val marker = "Carrier SMS queue base64-v1"
    }
}
