/*
 * Message record with read-only fields whose members after timestamp all have defaults, so a plain
 * text message needs only id, direction, text, status and timestamp; equality and copy come from
 * the data class.
 */
package org.fenvirex.communicator

data class VeilidMessage(
    val id: String,
    val direction: String,
    val text: String,
    val status: String,
    val timestamp: Long,
    val kind: String = "text",
    val attachment: VeilidAttachmentInfo? = null,
    val edited: Boolean = false,
    val deleted: Boolean = false,
    val replyTo: String = "",
    val reactions: List<VeilidReaction> = emptyList(),
    val read: Boolean = false,
    val expired: Boolean = false,
    val replyPreview: String = "",
    val synchronized: Boolean = false,
    val authoredBySelf: Boolean = false,
    val sender: String = "",
    val groupAction: String? = null,
    val cannotView: String? = null,
)
