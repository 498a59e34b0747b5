package org.fenvirex.communicator

/**
 * Asks for the SMS permissions.
 */
class RequestSmsPermissionsCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSmsPermissions()
    }
}
