/*
 * Immutable record of one MMS message: only id, state, sub and address must be given, and time
 * defaults to the moment the record is built.
 */
package org.fenvirex.communicator

data class MmsRecord(
    val id: String,
    val state: MmsState,
    val sub: Int,
    val address: String,
    val body: String = "",
    val time: Long = System.currentTimeMillis(),
    val provider: Long? = null,
    val location: String = "",
    val transaction: String = "",
    val fingerprint: String = "",
    val detail: String = "",
    val attachment: String = "",
    val mime: String = "",
    val thread: Long? = null,
    val blob: String = "",
    val shareAddress: String = "",
    val sharePending: Boolean = false,
)
