/*
 * Renders the draft at a given list index as a full-width card. Clicking the card opens that draft
 * through the view model.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class DraftInboxItemContent(
    private val items: List<Draft>,
    private val model: DraftViewModel
) {
    @Composable
    fun Content(index: Int) {
        val draft = items[index]
        // remember keyed on model and draft keeps one OpenDraftAction across recompositions and
        // builds a new one only when either key changes.
        Card(
            onClick = remember(model, draft) { OpenDraftAction(model, draft) },
            modifier = Modifier.fillMaxWidth()
        ) { DraftInboxCardContent(draft).Content() }
    }
}
