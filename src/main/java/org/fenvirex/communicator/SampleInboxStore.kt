/*
 * Keeps one SampleWorkspace as JSON text that is Base64-encoded and split into ordered drafts
 * inside a DraftStore. load joins and checks those drafts, decodes the Base64 and passes the text
 * through decode, which parses it and bounds-checks every field. save needs an earlier successful
 * load, reloads, and then runs encode. encode builds the JSON and parses it again with decode, so
 * text that would fail on reading is never stored. The byte buffers holding raw text are zeroed
 * once they have been used.
 */
package org.fenvirex.communicator

import android.content.Context
import android.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SampleInboxStore(context: Context, name: String = "sample-inbox") {
    private val encrypted = DraftStore(context, name)
    /**
     * Becomes true only when a load finishes without throwing, and save checks it, so stored parts
     * that failed validation are not overwritten.
     */
    private var loaded = false

    internal fun load(): SampleWorkspace {
        // Cleared before reading so that a read which throws leaves the store marked as not
        // loaded.
        loaded = false
        return readCurrent().also { loaded = true }
    }

    private fun readCurrent(): SampleWorkspace {
        val parts = encrypted.load()
        // An empty store produces a default workspace rather than an error.
        if (parts.isEmpty()) return SampleWorkspace()
        require(parts.size <= 80)
        // Each part must carry the id for its position (index 0 must be partId(0)), the fixed
        // recipient and a null transport, so a reordered or foreign draft is rejected.
        parts.forEachIndexed { index, part ->
            require(part.id == partId(index) && part.recipient == recipient && part.transport == null)
        }
        val base64 = parts.joinToString("") { it.body }
        // 80 parts of 12,000 characters could reach 960,000, but this tighter cap is still above
        // anything save writes.
        require(base64.length <= 940_000)
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        return try {
            decode(StoredJson.text(bytes))
        } finally {
            // Zeroed whether decoding succeeds or throws.
            bytes.fill(0)
        }
    }

    internal fun save(value: SampleWorkspace) {
        check(loaded)
        // Reloading re-validates what is stored right before it is replaced; if that fails, save
        // throws and loaded becomes false.
        load()
        val encoded = encode(value)
        require(encoded.length <= 200_000)
        val rawBytes = encoded.toByteArray(Charsets.UTF_8)
        // At most 700,000 bytes gives ceil(700,000 / 3) × 4 = 933,336 Base64 characters, under the
        // 940,000 read limit and within 78 parts of 12,000.
        require(rawBytes.size <= 700_000)
        // Rejects text such as unpaired surrogates, which toByteArray would otherwise replace
        // without any error.
        require(Charsets.UTF_8.newEncoder().canEncode(encoded))
        val raw = encoded.toByteArray(Charsets.UTF_8)
        val base64 = try {
            Base64.encodeToString(raw, Base64.NO_WRAP)
        } finally {
            // The raw buffer is cleared even if Base64 encoding throws.
            raw.fill(0)
        }
        // The workspace is stored as a sequence of drafts, each holding one chunk of the encoded text.
        val parts = base64.chunked(12_000).mapIndexed { index, body ->
            Draft(partId(index), recipient, body, null, 0L)
        }
        // Parts are written in index order with the ids that readCurrent checks by position.
        encrypted.save(parts)
    }

    /**
     * Deterministic ids: index 0 gives 00000000-0000-0000-0000-000000000001, index 1 ends in 0002.
     */
    private fun partId(index: Int) = UUID(0, index + 1L).toString()

    companion object {
        // Marks every part as belonging to this store, and readCurrent requires it on read.
        private const val recipient = "Sample workspace base64-v1"
    }

    private fun anchor(value: SampleAnchor) = JSONObject()
        .put("index", value.index)
        .put("offset", value.offset)

    private fun decodeAnchor(value: JSONObject): SampleAnchor {
        val index = value.getInt("index")
        val offset = value.getInt("offset")
        // Anchors outside these ranges make the whole workspace unreadable.
        require(index in 0..20000 && offset in 0..100_000)
        return SampleAnchor(index, offset)
    }

    private fun <T> mapJson(values: Map<String, T>, encode: (T) -> JSONObject) =
        JSONObject().also { result -> values.forEach { (id, value) -> result.put(id, encode(value)) } }

    private fun <T> decodeMap(value: JSONObject, decode: (JSONObject) -> T): Map<String, T> {
        // At most 1000 entries. Every key must pass validId, and each value is converted by the
        // given decoder.
        require(value.length() <= 1000)
        return value.keys().asSequence().associate { id ->
            require(validId(id))
            id to decode(value.getJSONObject(id))
        }
    }

    internal fun encode(value: SampleWorkspace): String {
        val json = JSONObject()
            .put("version", 1)
            .put("datasetSize", value.datasetSize)
            .put("filter", value.filter.name)
            .put("query", value.query)
            .put("selected", JSONArray(value.selectedIds.toList()))
            .put("openId", value.openId ?: JSONObject.NULL)
            .put("inbox", anchor(value.inbox))
            .put(
                "flags",
                mapJson(value.flags) {
                    JSONObject()
                        .put("pinned", it.pinned)
                        .put("archived", it.archived)
                        .put("blocked", it.blocked)
                        .put("unread", it.unread)
                },
            )
            .put(
                "drafts",
                mapJson(value.drafts) {
                    JSONObject()
                        .put("text", it.text)
                        .put("attachmentId", it.attachmentId ?: JSONObject.NULL)
                        .put("selectionStart", it.selectionStart)
                        .put("selectionEnd", it.selectionEnd)
                },
            )
            .put("timelines", mapJson(value.timelines, ::anchor))
            .put(
                "added",
                JSONObject().also { result ->
                    value.added.forEach { (id, rows) ->
                        result.put(
                            id,
                            JSONArray().also { array ->
                                rows.forEach { message ->
                                    array.put(
                                        JSONObject()
                                            .put("id", message.id)
                                            .put("text", message.text)
                                            .put("attachmentId", message.attachmentId ?: JSONObject.NULL)
                                            .put("timestamp", message.timestamp),
                                    )
                                }
                            },
                        )
                    }
                },
            )
        // Decoding its own output makes encode throw on any value that decode would refuse.
        return json.toString().also { decode(it) }
    }

    internal fun decode(encoded: String): SampleWorkspace {
        require(encoded.length <= 200_000)
        val root = StoredJson.objectValue(encoded, 200_000)
        require(root.getInt("version") == 1)
        val datasetSize = root.getInt("datasetSize")
        // Only these three dataset sizes are accepted, and each one selects an active range
        // further down.
        require(datasetSize in setOf(96, 1000, 10_000))
        val query = root.getString("query")
        require(query.length <= 256)
        val openId = if (root.isNull("openId")) null else root.getString("openId").also { require(validId(it)) }
        val selectedArray = root.getJSONArray("selected")
        require(selectedArray.length() <= 1000)
        val selected = List(selectedArray.length()) { index ->
            selectedArray.getString(index).also { require(validId(it)) }
        }.toSet()
        val flags = decodeMap(root.getJSONObject("flags")) {
            SampleFlags(
                pinned = it.getBoolean("pinned"),
                archived = it.getBoolean("archived"),
                blocked = it.getBoolean("blocked"),
                unread = it.getBoolean("unread"),
            )
        }
        val drafts = decodeMap(root.getJSONObject("drafts")) {
            val text = it.getString("text")
            require(text.length <= 16_000)
            val start = it.getInt("selectionStart")
            val end = it.getInt("selectionEnd")
            // Both selection ends must lie within the text. Their relative order is not checked.
            require(start in 0..text.length && end in 0..text.length)
            SampleDraft(text, attachmentId(it), start, end)
        }
        val addedRoot = root.getJSONObject("added")
        // At most 100 conversations may have added messages.
        require(addedRoot.length() <= 100)
        var addedCount = 0
        val added = addedRoot.keys().asSequence().associate { id ->
            require(validId(id))
            val rows = addedRoot.getJSONArray(id)
            addedCount += rows.length()
            // The running total across conversations is capped: 60 rows in one and 41 in the next
            // fails at the second.
            require(addedCount <= 100)
            id to List(rows.length()) { index ->
                val row = rows.getJSONObject(index)
                val messageId = row.getString("id")
                val text = row.getString("text")
                val timestamp = row.getLong("timestamp")
                // Local message ids must start with sample-local- and be at most 80 characters
                // long.
                require(
                    messageId.startsWith("sample-local-") &&
                        messageId.length <= 80 &&
                        text.length <= 16_000 &&
                        timestamp >= 0,
                )
                SampleAddedMessage(messageId, text, attachmentId(row), timestamp)
            }
        }
        val value = SampleWorkspace(
            datasetSize = datasetSize,
            filter = SampleFilter.valueOf(root.getString("filter")),
            query = query,
            selectedIds = selected,
            openId = openId,
            flags = flags,
            drafts = drafts,
            added = added,
            inbox = decodeAnchor(root.getJSONObject("inbox")),
            timelines = decodeMap(root.getJSONObject("timelines"), ::decodeAnchor),
        )
        // Open and selected conversations must lie within the part of the dataset that is shown.
        val activeSize = when (datasetSize) {
            // Maps the dataset size to the active count: 96 gives 8, 1000 gives 100, and 10,000
            // falls to else and gives 1000.
            96 -> 8
            1000 -> 100
            else -> 1000
        }
        // For datasetSize 1000 this is sample-1 through sample-100.
        val activeIds = (1..activeSize).map { "sample-$it" }.toSet()
        // Per-conversation maps may use any id up to sample-1000, whatever the dataset size. This
        // is narrower than validId's limit of 9999.
        val allowedIds = (1..1000).mapTo(mutableSetOf()) { "sample-$it" }
        require(openId == null || openId in activeIds)
        require(selected.all { it in activeIds })
        (flags.keys + drafts.keys + added.keys + value.timelines.keys).forEach { require(it in allowedIds) }
        return value
    }

    /**
     * A non-null attachment id must match an entry in SampleData.attachments.
     */
    private fun attachmentId(row: JSONObject): String? =
        if (row.isNull("attachmentId")) null
        else row.getString("attachmentId").also { id -> require(SampleData.attachments.any { it.id == id }) }

    /**
     * Accepts sample- followed by 1 to 4 digits with no leading zero, so sample-0 and sample-01
     * fail and sample-9999 passes.
     */
    private fun validId(id: String) = Regex("sample-([1-9][0-9]{0,3})").matches(id)
}
