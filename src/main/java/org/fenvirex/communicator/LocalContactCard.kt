/*
 * Holds a contact's name, its phone and identity lists, and an optional lookup value.
 */
package org.fenvirex.communicator

data class LocalContactCard(
    val name: String,
    val phones: List<PhoneContact>,
    val identities: List<PhoneContact>,
    val lookup: String?

)
