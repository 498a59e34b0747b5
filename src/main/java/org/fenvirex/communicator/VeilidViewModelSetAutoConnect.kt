/*
 * Stores the auto-connect choice in the view model's preferences.
 */
package org.fenvirex.communicator

internal fun VeilidViewModel.applyAutoConnect(value: Boolean) {
    preferences.autoConnect = value
}
