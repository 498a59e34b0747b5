/*
 * A no-argument function object that forwards each call to the activity's showDrafts.
 */
package org.fenvirex.communicator

class ShowDraftsCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showDrafts()
    }
}
