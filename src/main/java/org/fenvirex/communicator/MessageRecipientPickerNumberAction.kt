/*
 * Adapts keyboardNumberDone to a no-argument action. It fixes the typed query, the current rows,
 * the SMS view model, the back callback and the transfer flag.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.MutableState

internal class MessageRecipientPickerNumberAction(
    private val query: String,
    private val rows: List<RecipientChoice>,
    private val sms: SmsViewModel,
    private val onBack: () -> Unit,
    private val transferring: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        keyboardNumberDone(query, rows, sms, onBack, transferring)
    }
}
