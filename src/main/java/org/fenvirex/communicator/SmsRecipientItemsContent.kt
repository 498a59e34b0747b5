/*
 * Draws the recent-recipient row at a given index, labelling it as the existing draft when its
 * address equals the draft address and as recent otherwise. Tapping the row chooses that recipient
 * in the view model.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// Renders one recent recipient; the address of the open draft is labelled as such.
internal class SmsRecipientItemsContent(
    private val items: List<String>,
    private val draftAddress: String?,
    private val model: SmsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val address = items[index]
            // A null draft address never equals a list entry, so every row then gets the recent
            // label.
            SmsRecipientRow(
                address = address,
                label = stringResource(
                    if (address == draftAddress) R.string.sms_flow_existing_draft
                    else R.string.sms_flow_recent
                ),
                onClick = remember(model, address) { { model.chooseRecipient(address) } },
            )
    }
}
