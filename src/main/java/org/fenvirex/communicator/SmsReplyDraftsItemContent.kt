/*
 * Renders the draft at a given list position as an outlined card showing its recipient, its body,
 * its timestamp and a row of two buttons. The card reads the draft from the list and the busy flag
 * from the UI state. Each button gets an action object built from the view model and that draft,
 * so clicks go to the model rather than being handled here.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Card for one saved reply draft, with open and delete actions. */
internal class SmsReplyDraftsItemContent(
    private val items: List<Draft>,
    private val state: SmsUiState,
    private val model: SmsViewModel,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if the index falls outside items, so the caller must pass an index within the
        // list this object was built with.
        val draft = items[index]
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(12.dp),
                Arrangement.spacedBy(6.dp),
            ) {
                // A blank or empty recipient falls back to the choose-recipient string, so a draft
                // with no recipient still shows a prompt.
                Text(
                    text = draft.recipient.ifBlank { stringResource(R.string.sms_reply_choose_recipient) },
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = draft.body,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
                Text(
                    text = shortDate(draft.updatedAt),
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
                    // Both buttons are disabled while an action is busy, which blocks repeated
                    // open or delete clicks; equal weights split the row width in half.
                    TextButton(
                        enabled = !state.actionBusy,
                        onClick = SmsReplyDraftOpenAction(model, draft),
                        modifier = Modifier.weight(1f),
                        content = { SmsText(R.string.sms_reply_draft_open) },
                    )
                    TextButton(
                        enabled = !state.actionBusy,
                        onClick = SmsReplyDraftDeleteAction(model, draft),
                        modifier = Modifier.weight(1f),
                        content = { SmsText(R.string.sms_reply_draft_delete) },
                    )
                }
            }
        }
    }
}
