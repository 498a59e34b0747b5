package org.fenvirex.communicator

/**
 * Same action as RequestSmsRoleCallback.
 */
class RequestSmsRoleMenuCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestSmsRole()
    }
}
