/*
 * Passes each text field value it is invoked with straight to the view model's conversationBody.
 */
package org.fenvirex.communicator

import androidx.compose.ui.text.input.TextFieldValue

internal class SmsTimelineConversationBodyRef(
    private val receiver: SmsViewModel,
) : Function1<TextFieldValue, Unit> {
    override fun invoke(value: TextFieldValue) {
        receiver.conversationBody(value)
    }
}
