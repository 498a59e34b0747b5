/*
 * Describes an attachment with a completion flag; both chunk counts default to zero.
 */
package org.fenvirex.communicator

data class VeilidAttachmentInfo(val id: String, val name: String, val mime: String, val size: Long, val complete: Boolean, val receivedChunks: Int = 0, val totalChunks: Int = 0)
