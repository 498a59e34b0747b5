/*
 * Sets setupOpen to true only if entry isn't explicit, veilid is ready, setup is incomplete and
 * the identity is empty, and never sets it back to false.
 */
package org.fenvirex.communicator

suspend fun MainActivity.setupPromptTask() {
    if (!explicitMessageEntry
        && veilid.ready
        && !veilid.setupComplete
        && veilid.state.identity.isEmpty()
    ) {
        setupOpen = true
    }
}
