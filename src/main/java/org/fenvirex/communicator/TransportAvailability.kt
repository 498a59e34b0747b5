/*
 * Names transport availability states, and UNAVAILABLE is the only one defined.
 */
package org.fenvirex.communicator

enum class TransportAvailability {
    UNAVAILABLE,
}
