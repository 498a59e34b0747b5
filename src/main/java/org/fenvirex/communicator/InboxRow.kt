/*
 * Describes one inbox entry: key, texts, time and route, with flags that default to verified.
 */
package org.fenvirex.communicator

internal data class InboxRow(
    val key: String,
    val title: String,
    val preview: String,
    val millis: Long,
    val route: InboxRoute,
    val unread: Boolean = false,
    val verified: Boolean = true,
    val draft: Boolean = false,
    val address: String? = null,
    val pinned: Boolean = false,
)
