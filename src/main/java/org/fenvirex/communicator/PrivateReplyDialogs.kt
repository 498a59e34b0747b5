package org.fenvirex.communicator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The name of the conversation a stored reply answers: the group title or the contact's name. */
internal fun replyName(reply: PrivateReply, state: VeilidState): String? =
    if (state.identity != reply.target.owner) {
        null
    } else if (reply.target.group != null) {
        state.groups.firstOrNull { it.id == reply.target.group }?.title
    } else {
        state.contacts.firstOrNull { it.id == reply.target.contact && it.identity == reply.target.identity }?.name
    }

/**
 * The stored notification replies: the list (replies != null) and the review of one (selected),
 * which can be resumed into its conversation's composer or discarded.
 */
@Composable
internal fun PrivateReplyDialogs(
    replies: List<PrivateReply>?,
    selected: PrivateReply?,
    state: VeilidState,
    composerReady: Boolean,
    dismiss: () -> Unit,
    select: (PrivateReply) -> Unit,
    send: (PrivateReply) -> Unit,
    back: () -> Unit,
    discard: (PrivateReply) -> Unit,
) {
    if (replies != null) {
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(onClick = dismiss, content = ComposableSingletonsUnifiedInboxScreens.veilidCloseLabel)
            },
            title = ComposableSingletonsUnifiedInboxScreens.replyDraftsText,
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    if (replies.isEmpty()) {
                        item(content = ComposableSingletonsUnifiedInboxScreens.replyEmptyText)
                    } else {
                        items(
                            replies.size,
                            key = PrivateReplyItemsKey(PrivateReply::id, replies),
                            contentType = PrivateReplyItemsContentType(PrivateReplyNullContentType, replies)
                        ) { index ->
                            PrivateReplyItem(replies, index, select, state, discard)
                        }
                    }
                }
            }
        )
    }
    if (selected != null) {
        AlertDialog(
            onDismissRequest = back,
            confirmButton = {
                TextButton(
                    onClick = { send(selected) },
                    enabled = composerReady && selected.target.isCurrent(state),
                    content = ComposableSingletonsUnifiedInboxScreens.useReplyLabel
                )
            },
            dismissButton = {
                TextButton(onClick = { discard(selected) }, content = ComposableSingletonsUnifiedInboxScreens.discardReplyLabel)
            },
            title = { Text(stringResource(R.string.m8_review_reply)) },
            text = {
                Column {
                    Text(replyName(selected, state) ?: stringResource(R.string.m8_target_unavailable), style = MaterialTheme.typography.titleSmall)
                    Text(selected.text, style = MaterialTheme.typography.bodyLarge)
                    Text(stringResource(R.string.m8_reply_detail), style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}
