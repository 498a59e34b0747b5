/*
 * Adapts openCarrierConversation to a no-argument click action. It passes both view models, the
 * back callback and the shared transfer-in-progress and transfer-problem holders.
 */
package org.fenvirex.communicator

import androidx.compose.runtime.MutableState

internal class MessageRecipientPickerCarrierAction(
    private val carrierMms: MmsViewModel,
    private val sms: SmsViewModel,
    private val transferring: MutableState<Boolean>,
    private val transferProblem: MutableState<Boolean>,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        openCarrierConversation(
            carrierMms,
            sms,
            transferring,
            transferProblem,
            onBack,
        )
    }
}
