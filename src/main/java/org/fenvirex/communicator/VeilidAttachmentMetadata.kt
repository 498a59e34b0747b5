/*
 * Carries an attachment's name and MIME type; reportedSize stays null unless supplied.
 */
package org.fenvirex.communicator

data class VeilidAttachmentMetadata(val name: String, val mime: String, val reportedSize: Long? = null)
