/*
 * Suspending callable that scrolls the given list state to the fixed composerIndex.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyListState

private class ConversationScrollToItem(val list: LazyListState, val composerIndex: Int) {
    suspend operator fun invoke() = list.scrollToItem(composerIndex)
}
