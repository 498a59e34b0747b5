/*
 * Holds an address and body for a draft from elsewhere.
 */
package org.fenvirex.communicator

data class SmsExternalDraft(
    val address: String,
    val body: String,
)
