/*
 * Persists draft-screen navigation in a private SharedPreferences file: two inbox expanded flags,
 * the open draft id, scroll positions and text selection bounds. Reads go through runCatching, so
 * a value stored with another type falls back to a default instead of throwing. save writes every
 * field in one edit, and number reads any int key back.
 */
package org.fenvirex.communicator

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal class DraftNavigation(
    context: Context,
    name: String = "draft-navigation",
) {
    private val prefs: SharedPreferences

    init {
        // The name must be 1 to 48 lowercase letters, digits or hyphens, or construction throws
        // IllegalArgumentException.
        require(name.matches(Regex("[a-z0-9-]{1,48}")))
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    val smsInboxOpen get() =
        runCatching { prefs.getBoolean("sms_inbox", true) }.getOrDefault(true)

    fun setSmsInboxOpen(value: Boolean) {
        prefs.edit { putBoolean("sms_inbox", value) }
    }

    val sampleInboxOpen get() =
        runCatching { prefs.getBoolean("sample_inbox", true) }.getOrDefault(true)

    fun setSampleInboxOpen(value: Boolean) {
        prefs.edit { putBoolean("sample_inbox", value) }
    }

    val draftId get() =
        runCatching { prefs.getString("draft_id", null) }.getOrNull()

    /**
     * Missing or unreadable keys give 0, and negatives are clamped, so a stored -5 reads as 0.
     */
    fun number(key: String) =
        (runCatching { prefs.getInt(key, 0) }.getOrDefault(0)).coerceAtLeast(0)

    fun save(
        id: String?,
        composer: Int,
        index: Int,
        offset: Int,
        recipientStart: Int,
        recipientEnd: Int,
        bodyStart: Int,
        bodyEnd: Int,
    ) {
        prefs.edit {
            putString("draft_id", id)
            putInt("composer_scroll", composer)
            putInt("inbox_index", index)
            putInt("inbox_offset", offset)
            putInt("recipient_start", recipientStart)
            putInt("recipient_end", recipientEnd)
            putInt("body_start", bodyStart)
            putInt("body_end", bodyEnd)
        }
    }
}
