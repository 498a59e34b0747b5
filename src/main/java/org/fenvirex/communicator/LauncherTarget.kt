/*
 * Pairs an inbox route with the SMS address seen when the target was made. A later check can then
 * tell whether the thread id still belongs to the same address. capture reads that address from
 * current state and rejects a target that is not current at that moment.
 */
package org.fenvirex.communicator

internal data class LauncherTarget(val route: InboxRoute, val address: String = "") {
    // A target is current only while its SMS thread, verified contact or joined,
    // unfrozen group is still known.
    fun isCurrent(sms: SmsUiState, privateState: VeilidState): Boolean =
        route.isCurrent(sms, privateState) && when (route) {
            is InboxRoute.Sms -> address.isNotEmpty() && sms.threads.any {
                it.id == route.thread && it.address == address
            }
            is InboxRoute.SmsDraft -> false
            is InboxRoute.Private -> privateState.contacts.any {
                it.id == route.contact && it.identity == route.identity && it.verified
            }
            is InboxRoute.Group -> privateState.groups.any {
                it.id == route.group && it.joined && !it.frozen
            }
        }

    companion object {
        fun capture(route: InboxRoute, sms: SmsUiState, privateState: VeilidState): LauncherTarget {
            // Non-SMS routes get an empty address. An SMS thread that is missing from state also
            // gives an empty address, which fails the require below.
            val address = (route as? InboxRoute.Sms)?.let { selected ->
                sms.threads.firstOrNull { it.id == selected.thread }?.address.orEmpty()
            }.orEmpty()
            return LauncherTarget(route, address).also { require(it.isCurrent(sms, privateState)) }
        }
    }
}
