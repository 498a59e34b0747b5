/*
 * A no-argument function object that forwards each call to the activity's showInbox.
 */
package org.fenvirex.communicator

class ShowInboxCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showInbox()
    }
}
