/*
 * A no-argument function object that forwards each call to the activity's showSampleInbox.
 */
package org.fenvirex.communicator

class ShowSampleInboxCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showSampleInbox()
    }
}
