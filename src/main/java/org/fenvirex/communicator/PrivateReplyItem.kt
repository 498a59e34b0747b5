/*
 * Renders one private reply as a column with two text buttons: one hands the reply to onChoose and
 * is enabled only while its target is current for the given VeilidState, and the other hands it to
 * onDiscard.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun LazyItemScope.PrivateReplyItem(
    items: List<PrivateReply>,
    index: Int,
    onChoose: (PrivateReply) -> Unit,
    state: VeilidState,
    onDiscard: (PrivateReply) -> Unit,
) {
    // The index must be within items, or this lookup throws.
    val reply: PrivateReply = items[index]
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Keyed on onChoose and reply, so the click lambda is rebuilt only when either
        // changes.
        val onClick: () -> Unit = remember(onChoose, reply) {
            { onChoose(reply) }
        }
        TextButton(
            onClick = onClick,
            enabled = reply.target.isCurrent(state),
        ) {
            // When replyName yields null, the label falls back to the unavailable-target string.
            val text = replyName(reply, state) ?: stringResource(R.string.m8_target_unavailable)

            // For example, a name "Ana" and reply text "hi" show as "Ana · hi", clipped to two
            // lines with an ellipsis.
            Text(
                text = "$text · ${reply.text}",
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Keyed the same way as onClick, so it is rebuilt only when onDiscard or reply changes.
        val onDiscardClick: () -> Unit = remember(onDiscard, reply) {
            { onDiscard(reply) }
        }
        TextButton(
            onClick = onDiscardClick,
            content = ComposableSingletonsUnifiedInboxScreens.discardReplyLabel,
        )
    }
}
