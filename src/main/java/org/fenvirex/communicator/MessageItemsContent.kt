/*
 * Renders the SmsMessage at index i as a message bubble. The message's type sets its direction,
 * the given DateFormat formats its timestamp, and a transport label is added. The label is the MMS
 * string when the message's mms field is set and the SMS string otherwise.
 */
package org.fenvirex.communicator

import android.provider.Telephony
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.text.DateFormat
import java.util.Date

class MessageItemsContent(
    private val items: List<Any?>,
    private val format: DateFormat,
    private val model: MmsViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at i is not an SmsMessage.
        val message = items[i] as SmsMessage
        // Anything not received into the inbox is shown as outgoing
        val outgoing = message.type != Telephony.Sms.MESSAGE_TYPE_INBOX
        // dateMillis is used as epoch milliseconds, so the format's time zone sets the shown time.
        val stamp = format.format(Date(message.dateMillis))
        val transport = stringResource(
            if (message.mms != null) R.string.mms_transport else R.string.sms_flow_transport
        )
        MessageBubbleFrame(
            true,
            outgoing,
            stamp,
            transport,
            content = { MessageBubbleContent(message) },
            footer = { MessageBubbleFooter(message) }
        )
    }
}
