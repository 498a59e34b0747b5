/*
 * Renders one row of a lazy list of private drafts by looking up the draft's contact in the Veilid
 * view model's current state. A known contact gives a tappable destination row whose action builds
 * a private inbox route. An unknown contact gives a plain list item with an ellipsis headline and
 * the draft text.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class MessageDraftItemContent(
    private val items: List<VeilidPrivateDraft>,
    private val veilid: VeilidViewModel,
    private val onOpen: (InboxRoute) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val draft = items[index]
        // The contact must match on both identity and id. If none matches, the fallback list item
        // is shown instead.
        val contact = veilid.state.contacts.firstOrNull {
            it.identity == draft.identity && it.id == draft.contact
        }
        contact?.let {
            DestinationRow(
                it.name,
                "${stringResource(R.string.m8_veilid)} · ${draft.body}",
                false,
                open = remember(onOpen, veilid, it) { MessageDraftOpenAction(onOpen, veilid, it) },
            )
        } ?: ListItem(headlineContent = { Text("…") }, supportingContent = { MessageDraftSupporting(draft) })
    }
}

/** Opens the private conversation with the draft's contact. */
internal class MessageDraftOpenAction(
    private val onOpen: (InboxRoute) -> Unit,
    private val veilid: VeilidViewModel,
    private val contact: VeilidContact,
) : () -> Unit {
    /**
     * The view model's own identity is read when the row is tapped, not when the action is built.
     */
    override fun invoke() = onOpen(InboxRoute.Private(veilid.state.identity, contact.id, contact.identity))
}

/** The draft's text under a row whose contact is no longer known. */
@Composable
internal fun MessageDraftSupporting(draft: VeilidPrivateDraft) = Text(draft.body, maxLines = 2)
