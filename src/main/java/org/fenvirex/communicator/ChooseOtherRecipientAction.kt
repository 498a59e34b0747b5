/*
 * Wraps the model's chooseOtherRecipient call as a no-argument callback object.
 */
package org.fenvirex.communicator

internal class ChooseOtherRecipientAction(private val model: MmsViewModel) : () -> Unit { override fun invoke() = model.chooseOtherRecipient() }
