/*
 * Shows the message body text, then one media part for each pair in its MMS part list, if there is
 * one.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.MessageBubbleContent(message: SmsMessage) {
    Text(message.body)
    message.mms?.parts?.forEach { part ->
        CarrierMediaPart(part.first, part.second)
    }
}
