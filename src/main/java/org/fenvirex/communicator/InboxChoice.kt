package org.fenvirex.communicator

/**
 * A pin and archive choice for one inbox key. bits is the stored form: 1 pinned, 2 archived.
 */
data class InboxChoice(val pinned: Boolean, val archived: Boolean) {
    val bits: Int get() = (if (pinned) 1 else 0) or (if (archived) 2 else 0)
}

enum class InboxChoiceAction { PIN, ARCHIVE }

enum class InboxFilter { ALL, SMS, VEILID }

private val inboxKeyPattern = Regex("sms:[0-9]+|sms-draft:.+|veilid:[^:]+:[^:]+:-?[0-9]+|group:[^:]+:.+")

/**
 * Throws IllegalArgumentException unless key has the form of a unified inbox row key
 * (sms:, sms-draft:, veilid: or group:) within 512 characters and without control characters.
 */
internal fun validInboxKey(key: String): String {
    require(key.length <= 512 && key.none { it.isISOControl() } && inboxKeyPattern.matches(key))
    return key
}
