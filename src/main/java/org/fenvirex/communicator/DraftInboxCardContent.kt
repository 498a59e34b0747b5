/*
 * Draws one draft's summary as a padded column of three texts, spaced 4dp apart: the recipient, a
 * transport status line and a preview of the body. A blank recipient or body is replaced by a
 * string resource, so neither line renders empty. A long recipient is cut to one line and a long
 * body to two, each ending in an ellipsis.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class DraftInboxCardContent(private val draft: Draft) {
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(16.dp)
        ) {
            // ifBlank treats empty and whitespace-only text alike, so a recipient of only spaces
            // also shows the no-recipient text.
            Text(
                text = draft.recipient.ifBlank { stringResource(R.string.no_recipient) },
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The transport label is placed into a formatted string resource rather than shown
            // alone, and this line has no line limit or ellipsis.
            Text(
                text = stringResource(
                    R.string.draft_transport_status,
                    transportLabel(draft.transport)
                ),
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = draft.body.ifBlank { stringResource(R.string.no_draft_text) },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
