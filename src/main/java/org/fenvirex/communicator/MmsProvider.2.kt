package org.fenvirex.communicator

fun mmsReplyParticipants(from: List<String>, to: List<String>, own: String?): Pair<List<String>, Boolean> {
    // Own number is removed only for group sends; a single-entry to list adds nobody.
    val others = if (to.size > 1) to.filter { !own.sameParticipant(it) } else emptyList()
    val recipients = (from + others).distinct().sorted()
    return recipients to (to.size <= 1 || to.any { own.sameParticipant(it) })
}

fun mmsGroupReplyAddress(thread: SmsThread): String? {
    // Only the latest group message decides; if it isn't reply-safe, earlier ones aren't tried.
    val source = thread.messages.lastOrNull { (it.mms?.recipients?.size ?: 0) > 1 } ?: return null
    return source.takeIf { it.mms?.replySafe == true }?.address
}

// Compares two numbers while ignoring a leading "+".
private fun String?.sameParticipant(value: String): Boolean {
    return this != null && value.removePrefix("+") == removePrefix("+")
}
