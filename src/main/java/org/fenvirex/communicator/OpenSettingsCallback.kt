/*
 * A no-argument function object that forwards each call to the view model's openSettings rather
 * than to an activity.
 */
package org.fenvirex.communicator

class OpenSettingsCallback(private val viewModel: DraftViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openSettings()
    }
}
