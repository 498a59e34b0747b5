package org.fenvirex.communicator

/**
 * A no-argument function object that forwards each call to the activity's showVeilid.
 */
class ShowVeilidCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showVeilid()
    }
}
