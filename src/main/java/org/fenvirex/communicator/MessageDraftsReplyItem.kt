/*
 * Draws one private reply draft in a lazy list. The item at the index is cast to PrivateReply, and
 * its title is resolved from the veilid state. If the reply's target is current, the reply shows
 * as a tappable destination row that passes it to onReply. Otherwise a plain list item shows only
 * the shortened reply text.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

internal class MessageDraftsReplyItem(
    private val items: List<Any?>,
    private val veilid: VeilidViewModel,
    private val onReply: (PrivateReply) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index] as PrivateReply
        val target = item.target
        // The group title is tried first. When the target has no group, no group matches, or the
        // title is null, the lookup falls back to the contact whose id and identity both match. A
        // null result becomes an empty title.
        val targetTitle =
            target.group?.let { groupId ->
                veilid.state.groups
                    .find { it.id == groupId }
                    ?.title
            } ?: veilid.state.contacts
                .find {
                    it.id == target.contact &&
                        it.identity == target.identity
                }?.name

        if (target.isCurrent(veilid.state)) {
            DestinationRow(
                title = targetTitle.orEmpty(),
                subtitle = "${stringResource(R.string.m8_veilid)} · ${item.text}",
                carrier = false,
                open = remember(onReply, item) { MessageDraftsReplyAction(onReply, item) },
            )
        } else {
            // This row has no click handler and an empty headline. A reply whose target is not
            // current only shows its text.
            ListItem(
                headlineContent = {
                },
                supportingContent = { MessageDraftsReplyContent(item)() },
            )
        }
    }
}

private class MessageDraftsReplyAction(
    private val onReply: (PrivateReply) -> Unit,
    private val reply: PrivateReply,
) : () -> Unit {
    override fun invoke() = onReply(reply)
}

// The reply text under a row whose target is no longer current.
private class MessageDraftsReplyContent(private val reply: PrivateReply) {
    @Composable
    operator fun invoke() {
        Text(reply.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
