/*
 * Bundles messages and outbox items with two limit flags, both false by default.
 */
package org.fenvirex.communicator

data class SmsSnapshot(
    val messages: List<SmsMessage>,
    val outbox: List<SmsOutboxItem>,
    val providerLimitReached: Boolean = false,
    val mmsLimitReached: Boolean = false,
)
