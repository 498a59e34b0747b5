package org.fenvirex.communicator

/**
 * Same target as RequestSmsPermissionsMenuCallback, but a distinct type.
 */
class RequestSmsPermissionsCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSmsPermissions()
    }
}
