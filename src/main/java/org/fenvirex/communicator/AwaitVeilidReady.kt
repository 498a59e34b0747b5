/*
 * Suspends, checking every 25 ms, until the veilid bridge reports ready.
 */
package org.fenvirex.communicator

import kotlinx.coroutines.delay

suspend fun awaitVeilidReady(activity: MainActivity) {
    while (!activity.veilid.ready) delay(25)
}
