package org.fenvirex.communicator

/**
 * Binds send to one receiver as a no-argument callback.
 */
private class SendAction(private val receiver: MmsViewModel) : () -> Unit {
    override fun invoke() = receiver.send()
}
