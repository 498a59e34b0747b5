/*
 * Bundles a decoded MMS: sender, recipients, body, parts, timestamp and message id.
 */
package org.fenvirex.communicator

data class DecodedMms(
    val from: String,
    val to: List<String>,
    val body: String,
    val parts: List<MmsPart>,
    val timestamp: Long,
    val messageId: String,
)
