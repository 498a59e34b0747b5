/*
 * Draws one legacy draft in a lazy list as a destination row. The item at the index is cast to
 * Draft, and tapping the row passes that draft to onLegacy through a small remembered action
 * object.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class MessageDraftsLegacyItem(
    private val items: List<Any?>,
    private val onLegacy: (Draft) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index] as Draft
        DestinationRow(
            title = item.recipient.ifBlank { stringResource(R.string.m8_new) },
            subtitle = item.body,
            carrier = item.transport?.let { it == DraftTransport.SMS_MMS },
            open = remember(onLegacy, item) { MessageDraftsLegacyAction(onLegacy, item) },
        )
    }
}

private class MessageDraftsLegacyAction(
    private val onLegacy: (Draft) -> Unit,
    private val draft: Draft,
) : () -> Unit {
    override fun invoke() = onLegacy(draft)
}
