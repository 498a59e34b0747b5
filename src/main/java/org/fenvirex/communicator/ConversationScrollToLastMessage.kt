/*
 * Waits one frame, then scrolls to the row after the newest messages, preferring the model's
 * current copy of the conversation.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

private class ConversationScrollToLastMessage(
    val model: SampleInboxModel,
    val conversation: SampleConversation,
    val list: LazyListState,
) {
    suspend operator fun invoke() {
        withFrameNanos { }
        val latestMessages = model.state.conversations.firstOrNull { it.id == conversation.id }?.messages ?: conversation.messages
        // With 5 messages and a blocked conversation, the target is item 6.
        list.scrollToItem(latestMessages.size + if (conversation.blocked) 1 else 0)
    }
}
