/*
 * Converts between LauncherEntry values and fixed view links under one base: uri and intent build
 * the link that opens MainActivity, and parse maps a received view intent back to an entry, or
 * null. Conversation ids must match the lowercase hyphenated id pattern in both directions.
 */
package org.fenvirex.communicator

import android.content.Context
import android.content.Intent
import android.net.Uri

internal object LauncherLinks {
    private const val base = "fenvirex://communicator/v1/"

    fun uri(entry: LauncherEntry): Uri {
        val path = when (entry) {
            LauncherEntry.Inbox -> "inbox"
            LauncherEntry.NewMessage -> "new-message"
            is LauncherEntry.Conversation -> {
                requireValidId(entry.id)
                "conversation/${entry.id}"
            }
        }
        return Uri.parse(base + path)
    }

    fun intent(context: Context, entry: LauncherEntry): Intent =
        Intent(Intent.ACTION_VIEW, uri(entry), context, MainActivity::class.java)

    fun parse(intent: Intent): LauncherEntry? {
        // Only plain view intents are mapped; any other action or a selector yields null.
        if (intent.action != Intent.ACTION_VIEW || intent.selector != null) return null
        val text = intent.dataString ?: return null
        // The conversation case also compares the rebuilt link with the text, because removePrefix
        // leaves text unchanged when the prefix is absent.
        return when (text) {
            base + "inbox" -> LauncherEntry.Inbox
            base + "new-message" -> LauncherEntry.NewMessage
            else -> text.removePrefix(base + "conversation/")
                .takeIf { base + "conversation/$it" == text && validId(it) }
                ?.let(LauncherEntry::Conversation)
        }
    }

    fun validId(id: String): Boolean =
        Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(id)

    fun requireValidId(id: String) {
        require(validId(id))
    }
}
