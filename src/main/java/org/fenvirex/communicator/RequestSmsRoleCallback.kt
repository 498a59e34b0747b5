package org.fenvirex.communicator

/**
 * Asks for the default SMS app role.
 */
class RequestSmsRoleCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSmsRole()
    }
}
