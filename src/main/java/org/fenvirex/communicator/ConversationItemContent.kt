/*
 * Draws the entry at index as a SampleMessageBubble wired to the model's previewAttachment; an
 * entry that is not a SampleMessage fails the cast.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.ConversationItemContent(
    index: Int,
    items: List<Any?>,
    model: SampleInboxModel,
) {
    val item = items[index] as SampleMessage
    SampleMessageBubble(
        item,
        model::previewAttachment,
    )
}
