/*
 * Click callback bound to one thread; invoking it opens that thread by its id.
 */
package org.fenvirex.communicator

internal class OpenThreadAction(
    private val model: SmsViewModel,
    private val thread: SmsThread,
) : () -> Unit {
    override fun invoke() = model.openThread(thread.id)
}
