package org.fenvirex.communicator

/**
 * Same action as RequestSmsPermissionsCallback.
 */
class RequestSmsPermissionsMenuCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSmsPermissions()
    }
}
