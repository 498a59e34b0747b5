/*
 * Draws one inbox entry in a lazy list, turning the item at the given index into a conversation
 * row whose click opens that thread.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class InboxItemContent(
    private val items: List<Any?>,
    private val model: SmsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be an SmsThread, or the cast throws.
        val thread = items[index] as SmsThread
        // Per-row click callback, recreated only when the model or thread changes.
        val onClick = remember(model, thread) {
            OpenThreadAction(model, thread)
        }
        SmsConversationRow(thread, onClick)
    }
}
