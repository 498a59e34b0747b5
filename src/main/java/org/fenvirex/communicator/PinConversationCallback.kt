/*
 * An internal adapter that hands each InboxRoute it receives to the activity's pinConversation.
 */
package org.fenvirex.communicator

internal class PinConversationCallback(private val activity: MainActivity) : (InboxRoute) -> Unit {
    override fun invoke(route: InboxRoute) {
        activity.pinConversation(route)
    }
}
