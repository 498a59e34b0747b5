/*
 * Records an alert id with the time it was posted, as a Long.
 */
package org.fenvirex.communicator

data class PrivatePostedAlert(val id: String, val postedAt: Long)
