/*
 * Groups an address, message text and an optional stream Uri. Nothing here validates them.
 */
package org.fenvirex.communicator

import android.net.Uri

data class ExternalMms(
    val address: String,
    val text: String,
    val stream: Uri?,
)
