package org.fenvirex.communicator

/**
 * Same target as RequestSmsRoleMenuCallback, but a distinct type.
 */
class RequestSmsRoleCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSmsRole()
    }
}
