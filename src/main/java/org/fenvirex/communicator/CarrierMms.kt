/*
 * Value holder for one carrier MMS with recipients, parts and flags.
 */
package org.fenvirex.communicator

data class CarrierMms(
    val id: Long,
    val recipients: List<String>,
    val parts: List<Pair<Long, String>>,
    val replySafe: Boolean,
    val outgoing: Boolean
)
