/*
 * An internal adapter that passes each InboxRoute it receives to the activity's openInboxRoute.
 */
package org.fenvirex.communicator

internal class OpenInboxRouteCallback(private val activity: MainActivity) : (InboxRoute) -> Unit {
    override fun invoke(route: InboxRoute) {
        activity.openInboxRoute(route)
    }
}
