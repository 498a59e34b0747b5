/*
 * Wraps the view model's send call as a no-argument function object.
 */
package org.fenvirex.communicator

internal class SendAction(private val receiver: MmsViewModel) : () -> Unit {
    override fun invoke() = receiver.send()
}
