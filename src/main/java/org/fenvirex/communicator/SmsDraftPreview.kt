/*
 * Holds an address, body and update time for a draft preview.
 */
package org.fenvirex.communicator

data class SmsDraftPreview(
    val address: String,
    val body: String,
    val updatedAt: Long,
)
