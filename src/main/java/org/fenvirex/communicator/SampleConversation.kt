/*
 * Groups a contact with its messages and four status flags, all false by default.
 */
package org.fenvirex.communicator

data class SampleConversation(
    val id: String,
    val contact: SampleContact,
    val messages: List<SampleMessage>,
    val pinned: Boolean = false,
    val archived: Boolean = false,
    val blocked: Boolean = false,
    val unread: Boolean = false,
) {
    val lastMessage: SampleMessage? get() = messages.lastOrNull()
    /**
     * With no messages lastMessage is null, so preview falls back to an empty string.
     */
    val preview: String get() = lastMessage?.text ?: ""
}
