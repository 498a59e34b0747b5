/*
 * Formats message times and draws the parts shared by private and group conversations: a day
 * divider, the message body and the group reply button. Timestamps arrive as unix seconds and are
 * multiplied by 1000 before they reach DateUtils, which works in milliseconds. The body picks one
 * visible text from the message flags, and the group actions read both the group's permissions and
 * the model's draft and sending state.
 */
package org.fenvirex.communicator

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat

/** The time of a message (unix seconds): only the time today, the date and time otherwise. */
internal fun veilidTime(timestamp: Long, context: Context): String =
    DateUtils.formatSameDayTime(timestamp * 1000, System.currentTimeMillis(), DateFormat.MEDIUM, DateFormat.SHORT).toString()

/** A date line above the first message of each day; previous is null for the first shown message. */
@Composable
internal fun ConversationDateDivider(previous: Long?, timestamp: Long) {
    val context = LocalContext.current
    // Days are compared by their formatted date strings, so two messages belong to the same day
    // exactly when DateUtils prints the same date for both in the device's time zone.
    val day = DateUtils.formatDateTime(context, timestamp * 1000, DateUtils.FORMAT_SHOW_DATE)
    // Returning before the Text draws nothing; with previous null the divider always appears, so
    // the first shown message always gets a date line.
    if (previous != null && DateUtils.formatDateTime(context, previous * 1000, DateUtils.FORMAT_SHOW_DATE) == day) return
    Text(
        day,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        textAlign = TextAlign.Center,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
}

/** The body of a private or group message: reply quote, text or its replacement, attachment, reactions. */
@Composable
internal fun ColumnScope.VeilidMessageBody(message: VeilidMessage) {
    // An empty preview means the message is not a reply, so no quote line is drawn.
    if (message.replyPreview.isNotEmpty()) Text(
        message.replyPreview,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall
    )
    // The branch order decides the text: a message that is both deleted and expired shows the
    // deleted text, and either flag hides the unsupported-content notice.
    Text(
        when {
            message.deleted -> stringResource(R.string.veilid_rich_deleted)
            message.expired -> stringResource(R.string.veilid_rich_expired)
            message.cannotView != null -> stringResource(R.string.veilid_group_unsupported_content)
            else -> message.text
        },
        style = MaterialTheme.typography.bodyLarge
    )
    // The edited label is hidden for deleted messages because their text has already been
    // replaced.
    if (message.edited && !message.deleted) Text(stringResource(R.string.veilid_rich_edited), style = MaterialTheme.typography.labelSmall)
    // Each reaction prints as value then count, joined by two spaces; values "a" with 2 and "b"
    // with 1 give "a 2  b 1".
    if (message.reactions.isNotEmpty()) Text(
        message.reactions.joinToString("  ") { "${it.value} ${it.count}" },
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
internal fun ColumnScope.VeilidGroupMessageText(message: VeilidMessage) {
    VeilidMessageBody(message)
}

/** Reply to a group message, where the group allows it. */
@Composable
internal fun VeilidGroupMessageActions(message: VeilidMessage, group: VeilidGroup, model: VeilidGroupViewModel) {
    // All five group and message conditions must hold for the button to exist at all; the model
    // flags only enable or disable it, so a reply cannot begin while a send is pending.
    if (group.joined && !group.frozen && group.canReply && !message.deleted && !message.expired) {
        Row {
            TextButton(
                onClick = { model.reply(message) },
                enabled = model.draftReady && !model.busy && !model.sendPending
            ) { Text(stringResource(R.string.veilid_rich_reply)) }
        }
    }
}
