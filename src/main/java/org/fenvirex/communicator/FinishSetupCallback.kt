/*
 * A no-argument function object that runs the activity's finishSetup on every call.
 */
package org.fenvirex.communicator

class FinishSetupCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.finishSetup()
    }
}
