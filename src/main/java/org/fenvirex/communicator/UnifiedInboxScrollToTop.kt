package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyListState

/**
 * Jumps the list to its first item at zero offset without animating. It suspends until the scroll
 * is applied.
 */
internal suspend fun unifiedInboxScrollToTop(list: LazyListState) {
    list.scrollToItem(0, 0)
}
