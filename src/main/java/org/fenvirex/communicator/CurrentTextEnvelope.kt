/*
 * Carries one message's text with its identity and device ids; version defaults to 2.
 */
package org.fenvirex.communicator

data class CurrentTextEnvelope(
    val messageId: String,
    val identityId: String,
    val deviceId: String,
    val text: String,
    val version: Int = 2,
)
