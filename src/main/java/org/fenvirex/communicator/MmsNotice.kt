package org.fenvirex.communicator

/**
 * Value type holding transaction, location, size and from fields.
 */
data class MmsNotice(
    val transaction: String,
    val location: String,
    val size: Long,
    val from: String
)
