/*
 * Wraps the model's askSend call as a no-argument callback object.
 */
package org.fenvirex.communicator

internal class AskSendAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.askSend() }
