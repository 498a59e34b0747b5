/*
 * Holds one outgoing message; both context fields are optional and default to null.
 */
package org.fenvirex.communicator

data class VeilidPendingSend(
    val contact: Int,
    val identity: String,
    val text: String,
    val attachment: String?,
    val reply: String?,
    val id: String,
    val contextRevision: Long? = null,
    val contextHash: String? = null,
)
