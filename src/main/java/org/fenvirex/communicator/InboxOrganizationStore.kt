/*
 * Keeps per-key pin and archive flags as a versioned JSON object, Base64-encoded and split into
 * numbered drafts in a DraftStore namespace. load joins and checks the parts, then turns each
 * stored integer into flags. change loads, applies one action to a key set and rewrites the whole
 * map in sorted order. archive first notes which keys were not archived yet. All instances share
 * one lock, and the nested load and change calls reenter it.
 */
package org.fenvirex.communicator

import android.content.Context
import android.util.Base64
import java.util.UUID
import org.json.JSONObject

internal class InboxOrganizationStore @JvmOverloads constructor(
    context: Context,
    namespace: String = "inbox-organize",
) {
    private val store = DraftStore(context, namespace)

    fun load(): Map<String, InboxChoice> {
        synchronized(lock) {
            val parts = store.load()
            if (parts.isEmpty()) return emptyMap()
            // 80 parts of 12,000 characters would be 960,000 characters, which the 900,000 check
            // below still caps.
            require(parts.size <= 80)
            // Part 0 must have id UUID(0, 1), the marker as recipient and no transport; drafts
            // that are foreign or out of order fail here.
            parts.forEachIndexed { index, draft ->
                require(
                    draft.id == partId(index) &&
                        draft.recipient == marker &&
                        draft.transport == null,
                )
            }
            val encoded = parts.joinToString("") { it.body }
            require(encoded.length <= 900_000)
            val bytes = Base64.decode(encoded, Base64.NO_WRAP)
            try {
                require(bytes.size <= maxBytes)
                val root = StoredJson.objectValue(StoredJson.text(bytes), maxBytes)
                // The root must hold exactly version and choices, with version equal to Int 1.
                require(root.length() == 2 && root.get("version") == 1)
                val choices = root.getJSONObject("choices")
                require(choices.length() <= maxEntries)
                val result = linkedMapOf<String, InboxChoice>()
                for (key in choices.keys().asSequence()) {
                    validInboxKey(key)
                    val value = choices.get(key)
                    // For example, 3 gives pinned (3 and 1 = 1) and archived (3 and 2 = 2); 0 and
                    // out-of-range values fail.
                    require(value is Int && value in 1..3)
                    result[key] = InboxChoice(pinned = value and 1 != 0, archived = value and 2 != 0)
                }
                return result
            } finally {
                // Runs even when validation throws.
                bytes.fill(0)
            }
        }
    }

    fun change(
        keys: Set<String>,
        action: InboxChoiceAction,
        enabled: Boolean,
    ): Map<String, InboxChoice> {
        synchronized(lock) {
            require(keys.isNotEmpty() && keys.size <= maxEntries)
            keys.forEach(::validInboxKey)
            // This reenters the lock held above.
            val current = load()
            val updated = current.toMutableMap()
            keys.forEach { key ->
                val choice = updated[key] ?: InboxChoice(pinned = false, archived = false)
                val changed = when (action) {
                    InboxChoiceAction.PIN -> choice.copy(pinned = enabled)
                    InboxChoiceAction.ARCHIVE -> choice.copy(archived = enabled)
                }
                // An entry with bits 0 is dropped rather than stored, because load accepts only
                // 1..3.
                if (changed.bits == 0) updated.remove(key) else updated[key] = changed
            }
            // Pinning a key that is already pinned, for example, writes nothing.
            if (updated == current) return current
            require(updated.size <= maxEntries)
            val choices = JSONObject()
            // Sorting makes equal maps produce the same payload.
            updated.toSortedMap().forEach { (key, choice) -> choices.put(key, choice.bits) }
            val payload = JSONObject()
                .put("version", 1)
                .put("choices", choices)
                .toString()
                .toByteArray(Charsets.UTF_8)
            try {
                require(payload.size <= maxBytes)
                val encoded = Base64.encodeToString(payload, Base64.NO_WRAP)
                require(encoded.length <= 900_000)
                // At most 900,000 characters in 12,000-character chunks gives 75 parts, within
                // load's limit of 80.
                store.save(
                    encoded.chunked(12_000).mapIndexed { index, body ->
                        Draft(partId(index), marker, body, null, 0L)
                    },
                )
            } finally {
                payload.fill(0)
            }
            return updated.toMap()
        }
    }

    fun archive(keys: Set<String>): InboxArchiveChange {
        synchronized(lock) {
            val current = load()
            // These are the requested keys, in input order, that were not archived before the
            // change.
            val changed = keys.filterNotTo(linkedSetOf()) { key ->
                current[key]?.archived == true
            }
            return InboxArchiveChange(
                choices = change(keys, InboxChoiceAction.ARCHIVE, true),
                changed = changed,
            )
        }
    }

    // Stored parts are identified by sequential UUIDs starting at 1.
    private fun partId(index: Int): String = UUID(0, index + 1L).toString()

    private companion object {
        const val marker = "Unified inbox choices v1"
        const val maxBytes = 650_000
        const val maxEntries = 10_000
        // One lock for every namespace and instance.
        val lock = Any()
    }
}
