/*
 * Immutable contact record whose initials are stored as given, not derived from name.
 */
package org.fenvirex.communicator

data class SampleContact(val name: String, val address: String, val initials: String)
