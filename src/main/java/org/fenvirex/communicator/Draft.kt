/*
 * Records a draft's recipient, body, optional transport and update time.
 */
package org.fenvirex.communicator

data class Draft(
    val id: String,
    val recipient: String,
    val body: String,
    val transport: DraftTransport?,
    val updatedAt: Long,
)
