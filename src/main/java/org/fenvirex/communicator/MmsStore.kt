/*
 * Stores MMS records and their binary payloads on top of DraftStore. Each record becomes versioned
 * JSON in one store named after the instance. Every load re-checks field limits, the row count and
 * unique UUID ids, and throws on any mismatch. Payload bytes are Base64-encoded, split into pieces
 * and kept in a separate DraftStore whose name is hashed from the store name and record id, so
 * media sits apart from the metadata.
 */
package org.fenvirex.communicator

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.util.UUID

internal class MmsStore(private val context: Context, private val name: String = "carrier-mms") {
    private val store = DraftStore(context, name)

    /**
     * The store name is part of the hashed input, so instances with different names keep separate
     * payload stores for the same id; only the first 32 characters of the hash are used.
     */
    private fun blobName(id: String) = "mms-p-" +
        MmsCodec.hash("$name:$id".toByteArray(Charsets.UTF_8)).take(32)

    fun load(): List<MmsRecord> {
        val rows = store.load().map {
            val json = JSONObject(it.body)
            // Rejects any other schema version and any JSON id that differs from the row id; the
            // UUID parse then throws for ids that are not UUIDs.
            require(json.getInt("version") == 1 && it.id == json.getString("id"))
            UUID.fromString(it.id)
            // optLong gives 0 for a missing provider or thread, which takeIf turns into null.
            // Missing blob and share fields default to empty or false, so rows written without
            // them still load.
            val record = MmsRecord(it.id, MmsState.valueOf(json.getString("state")),
                json.getInt("sub"), json.getString("address"), json.getString("text"),
                json.getLong("time"), json.optLong("provider").takeIf { value -> value > 0 },
                json.getString("location"), json.getString("transaction"),
                json.getString("fingerprint"), json.getString("detail"),
                json.getString("attachment"), json.getString("mime"),
                json.optLong("thread").takeIf { value -> value > 0 },
                json.optString("blob", ""),
                json.optString("share_address", ""),
                json.optBoolean("share_pending", false))
            require(record.address.length <= 5140 && record.body.length <= 16_000 &&
                record.location.length <= 2048 && record.detail.length <= 200 && record.time >= 0)
            require(record.shareAddress.length <= 5140 &&
                (!json.has("share_pending") || json.get("share_pending") is Boolean))
            record
        }
        // Caps the store at 50 rows and fails on any duplicate id.
        require(rows.size <= 50 && rows.map { it.id }.distinct().size == rows.size)
        return rows
    }

    fun save(rows: List<MmsRecord>) {
        // Reads and validates the current contents first, so a corrupt store makes save throw
        // instead of being overwritten.
        load()
        require(rows.size <= 50) { "MMS storage is full. Existing messages have been kept." }
        store.save(rows.map {
            val value = JSONObject().put("version", 1).put("id", it.id)
                .put("state", it.state.name).put("sub", it.sub).put("address", it.address)
                .put("text", it.body).put("time", it.time).put("provider", it.provider)
                .put("location", it.location).put("transaction", it.transaction)
                .put("fingerprint", it.fingerprint).put("detail", it.detail)
                .put("attachment", it.attachment).put("mime", it.mime)
                .put("thread", it.thread).put("blob", it.blob)
            // Share fields are written only when set, which matches the defaults load uses when
            // they are absent.
            if (it.shareAddress.isNotEmpty()) value.put("share_address", it.shareAddress)
            if (it.sharePending) value.put("share_pending", true)
            val body = value.toString()
            // Same limits load enforces, so every saved row can be read back.
            require(body.length <= 16_000 && it.address.length <= 5140 && it.location.length <= 2048 &&
                it.detail.length <= 200 && it.time >= 0 && it.shareAddress.length <= 5140)
            Draft(it.id, "carrier-mms-v1", body, null, it.time)
        })
    }

    fun payload(id: String, data: ByteArray) {
        UUID.fromString(id)
        require(data.size in 1..MmsCodec.MAX_BYTES)
        val encoded = Base64.encodeToString(
            data, Base64.NO_WRAP)
        // At 15,000 characters per piece, a 40,000-character encoding becomes three pieces of
        // 15,000, 15,000 and 10,000.
        val pieces = encoded.chunked(15_000)
        val blob = blobName(id)
        val pieceStore = DraftStore(context, blob)
        pieceStore.load()
        // An already stored payload must match the new data exactly.
        if (pieceStore.load().isNotEmpty()) {
            require(payload(id).contentEquals(data))
            return
        }
        val files = context.noBackupFilesDir.listFiles().orEmpty()
        // Counts entries in the no-backup directory named like payload stores; a new payload is
        // refused once 100 exist.
        val existing = files.count { file ->
            file.name.matches(Regex("mms-p-[a-f0-9]{32}\\.v1")) }
        require(existing < 100) {
            "MMS media storage is full. Existing data has been kept."
        }
        // Pieces are keyed by sequential UUIDs so their order can be verified on read.
        pieceStore.save(pieces.mapIndexed { index, piece ->
            Draft(UUID(0, index.toLong() + 1).toString(), "mms-payload-v1", piece, null, 0L)
        })
    }

    fun payload(id: String): ByteArray {
        UUID.fromString(id)
        val pieces = DraftStore(context, blobName(id)).load()
        require(pieces.isNotEmpty())
        // Piece n must carry the id UUID(0, n), so the first is
        // 00000000-0000-0000-0000-000000000001, and must carry the tag the writer used; a gap or
        // reordering throws.
        pieces.forEachIndexed { index, piece ->
            require(piece.id == UUID(0, index.toLong() + 1).toString() &&
                piece.recipient == "mms-payload-v1" && piece.transport == null)
        }
        val encoded = pieces.joinToString("") { it.body }
        // Bounds the joined text before decoding, then checks the decoded size against the same
        // 1..MAX_BYTES range the writer enforced.
        require(encoded.length <= 1_400_000)
        val data = Base64.decode(encoded, Base64.NO_WRAP)
        require(data.size in 1..MmsCodec.MAX_BYTES)
        return data
    }
}
