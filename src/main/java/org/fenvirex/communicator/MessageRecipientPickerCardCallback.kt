/*
 * Forwards a card body string to the Veilid view model's card call.
 */
package org.fenvirex.communicator

internal class MessageRecipientPickerCardCallback(
    private val viewModel: VeilidViewModel,
) : (String) -> Unit {
    override fun invoke(body: String) {
        viewModel.card(body)
    }
}
