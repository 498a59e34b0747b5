/*
 * Draws one SMS draft preview in a lazy list as a destination row that is always marked as a
 * carrier. The item at the index is cast to SmsDraftPreview, and a blank address falls back to a
 * string resource title. Tapping the row passes the draft to onSms.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class MessageDraftsSmsItem(
    private val items: List<Any?>,
    private val onSms: (SmsDraftPreview) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index] as SmsDraftPreview
        DestinationRow(
            title = item.address.ifBlank { stringResource(R.string.m8_new) },
            subtitle = "${stringResource(R.string.m8_sms)} · ${item.body}",
            carrier = true,
            open = remember(onSms, item) { MessageDraftsSmsAction(onSms, item) },
        )
    }
}

private class MessageDraftsSmsAction(
    private val onSms: (SmsDraftPreview) -> Unit,
    private val draft: SmsDraftPreview,
) : () -> Unit {
    override fun invoke() = onSms(draft)
}
