/*
 * Draws one row of a lazy list. It looks up the item by index, formats the item's timestamp as a
 * date string, and wraps the message bubble in a full-width box whose keyboard selection is tied
 * to the item's key.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.text.DateFormat
import java.util.Date

internal class SmsTimelineItemContent(
    private val items: List<SmsTimelineItem>,
    private val dateFormat: DateFormat,
    private val keys: ConversationKeyboardState,
    private val model: SmsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The formatted date is cached and rebuilt only when the timestamp or the format changes.
        val date = remember(item.timestamp, dateFormat) {
            dateFormat.format(Date(item.timestamp))
        }
        Box(modifier = Modifier
            .fillMaxWidth()
            .conversationSelection(keys, item.key)
        ) {
            SmsMessageBubble(item, model, date)
        }
    }
}
