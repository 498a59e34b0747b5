/*
 * Holds one contact's private draft: its text, optional attachment, optional pending send and
 * optional reply.
 */
package org.fenvirex.communicator

data class VeilidPrivateDraft(
    val contact: Int,
    val identity: String,
    val body: String = "",
    val attachment: VeilidAttachmentDraft? = null,
    val pending: VeilidPendingSend? = null,
    val reply: String? = null,
)
