/*
 * Holds an attachment being prepared: identifier, name, MIME type, size and native token.
 */
package org.fenvirex.communicator

data class VeilidAttachmentDraft(val id: String, val name: String, val mime: String, val size: Long, val nativeToken: String)
