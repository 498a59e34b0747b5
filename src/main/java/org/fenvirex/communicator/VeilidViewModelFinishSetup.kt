/*
 * Marks setup as finished through the setupComplete preference flag.
 */
package org.fenvirex.communicator

internal suspend fun VeilidViewModel.completeSetup(
) {
    preferences.setupComplete = true
}
