/*
 * Device record with revoked and current flags; both history flags default to false.
 */
package org.fenvirex.communicator

data class VeilidDevice(
    val id: String,
    val name: String,
    val revoked: Boolean,
    val current: Boolean,
    val historyEnabled: Boolean = false,
    val historyAvailable: Boolean = false,
)
