/*
 * Groups two byte counts and a day count in one immutable value.
 */
package org.fenvirex.communicator

data class VeilidAttachmentStorage(val usedBytes: Long, val maxBytes: Long, val partialTtlDays: Int)
