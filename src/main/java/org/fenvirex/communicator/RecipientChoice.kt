/*
 * Holds one selectable recipient; carrier is true exactly when it has an address.
 */
package org.fenvirex.communicator

internal data class RecipientChoice(
    val key: String,
    val title: String,
    val address: String?,
    val route: InboxRoute?,
    val label: String = "",
    val photo: String? = null,
    val savedIdentity: String? = null,
) {
    val carrier: Boolean get() = address != null
}
