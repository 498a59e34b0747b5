/*
 * Stores a JSON array of pending entries as base64 text split across drafts that carry the marker
 * recipient, kept through DraftStore. load rejoins the drafts in order, checks their ids,
 * recipient, transport and size limits, then decodes the text and checks the version and entry
 * count. save wraps the rows the same way and writes them as new drafts. The loaded flag ties the
 * two together: save only runs after a load that finished.
 */
package org.fenvirex.communicator

import android.content.Context
import android.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class SmsPendingStore(context: Context, name: String) {
    private val encrypted = DraftStore(context, name)
    private var loaded = false

    fun load(): JSONArray {
        loaded = false
        val rows = encrypted.load()
        val pending = if (rows.isEmpty()) JSONArray() else {
            require(rows.size <= 80)
            // The payload is split into base64 chunks stored as drafts with sequential UUID ids.
            require(
                rows.withIndex().all { (index, row) ->
                    row.id == UUID(0, index.toLong() + 1).toString() &&
                        row.recipient == marker &&
                        row.transport == null
                },
            )
            val encoded = rows.joinToString(separator = "", transform = Draft::body)
            require(encoded.length <= 900000)
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            try {
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                require(root.getInt("version") == 1)
                root.getJSONArray("pending").also { require(it.length() <= 32) }
            } finally {
                // Zeroes the decoded bytes even when parsing or a check throws.
                bytes.fill(0)
            }
        }
        loaded = true
        return pending
    }

    fun save(rows: JSONArray) {
        check(loaded)
        // Reloading makes save throw if the stored drafts no longer pass the load checks.
        load()
        val bytes = JSONObject()
            .put("version", 1)
            .put("pending", rows)
            .toString()
            .toByteArray(Charsets.UTF_8)
        require(rows.length() <= 32 && bytes.size <= 650_000)
        val encoded = try {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } finally {
            bytes.fill(0)
        }
        require(encoded.length <= 900000)
        // Ids count from 1, as load expects. At the 650000-byte cap, base64 gives 866668
        // characters, which makes 73 chunks and stays under the 80-draft limit.
        val draftRows = encoded.chunked(12000).mapIndexed { index, body ->
            Draft(
                UUID(0, index.toLong() + 1).toString(),
                marker,
                body,
                null,
                0L,
            )
        }
        encrypted.save(draftRows)
    }

    private companion object {
        const val marker = "Pending carrier payload base64-v1"
    }
}
