/*
 * Holds a shared Long revision counter as a state flow, starting at zero.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.flow.MutableStateFlow

object MmsEvents {
    val revision = MutableStateFlow(0L)
}
