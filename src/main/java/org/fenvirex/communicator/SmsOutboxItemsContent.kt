/*
 * Draws the outbox entry at a given list index as an outlined card. The card shows the contact's
 * name or the raw address, the body clipped to three lines, and a queued-status line with retry
 * and cancel callbacks built from the view model.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Renders one queued outbox message as a card in the outbox list.
internal class SmsOutboxItemsContent(
    private val items: List<SmsOutboxItem>,
    private val state: SmsUiState,
    private val model: SmsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Looks the item's address up in the current phone book; when no contact
                    // matches, the heading on the next line shows the raw address.
                    val contact = currentPhoneBook().find(item.address)
                    Text(contact?.name ?: item.address, style = MaterialTheme.typography.titleMedium)
                    Text(
                        item.body,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Retry and cancel callbacks are remembered per model and item pair, so
                    // recomposition reuses them until either changes. The busy flag comes from the
                    // shared UI state and the date from the item.
                    SmsQueuedStatus(
                        item,
                        state.actionBusy,
                        shortDate(item.createdAtMillis),
                        onRetry = remember(model, item) { outboxRetryAction(model, item) },
                        onCancel = remember(model, item) { outboxCancelAction(model, item) },
                    )
                }
            }
    }
}
