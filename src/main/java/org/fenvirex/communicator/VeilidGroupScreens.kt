/*
 * Renders Veilid group chats in Compose: a list row that summarizes one group, a conversation
 * screen for the model's current group, and a dialog that creates or edits a group. The
 * conversation reads the draft, flags and current group from VeilidGroupViewModel and hands user
 * actions back to it through reply, send, accept, leave and discardDraft. Menus and dialogs are
 * switched by local boolean flags. While any of them is open, keyboard handling in
 * ConversationKeyboardPane is blocked. The group details dialog opens the editor for the existing
 * group, and with a null group the editor creates a new one.
 */
package org.fenvirex.communicator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shows one group as a clickable full-width row: a circular avatar with a person icon, the title
 * on one line and a one-line status or preview chosen from the group's flags and its last message.
 */
@Composable
fun VeilidGroupRow(
    group: VeilidGroup,
    onClick: () -> Unit
) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        MaterialTheme.colorScheme.tertiaryContainer,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                MessagingIcon(MessagingSymbol.Person, null)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = group.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Null when the group has no messages, which sends the status text below to its
                // fallback label.
                val latest = group.messages.lastOrNull()
                Text(
                    text = when {
                        // Order matters: paused wins over not joined, which wins over a deleted,
                        // then an expired last message. With no messages the generic group label
                        // is shown.
                        group.frozen -> stringResource(R.string.veilid_group_paused)
                        !group.joined -> stringResource(R.string.veilid_group_join)
                        // The == true comparison lets a null latest fall through to the next
                        // branch, so an empty group reaches the else branch and shows the group
                        // label.
                        latest?.deleted == true -> stringResource(R.string.veilid_rich_deleted)
                        latest?.expired == true -> stringResource(R.string.veilid_rich_expired)
                        else -> latest?.text
                            ?: stringResource(R.string.veilid_group_label)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Declared on ColumnScope so the message list can take weight(1f) in the caller's column. Nothing
 * is drawn when the model has no current group. The remember calls below come after that early
 * return, so their state lives only while a group is shown.
 */
@Composable
fun ColumnScope.VeilidGroupConversation(model: VeilidGroupViewModel, onBack: () -> Unit) {
    val group = model.currentGroup ?: return
    var menuOpen by remember { mutableStateOf(false) }
    var showProfile by remember { mutableStateOf(false) }
    var showEdit by remember { mutableStateOf(false) }
    var confirmLeaveVeilidGroup by remember { mutableStateOf(false) }
    var confirmDeleteVeilidChat by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagingAction(MessagingSymbol.Back, stringResource(R.string.back), onBack)
        ContactAvatar(group.title, false, group = true, size = 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                group.title,
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Counts distinct identities, so repeated member entries count once; members with
            // identities A, A and B give a count of 2.
            Text(
                stringResource(R.string.veilid_group_members_count, group.members.map { it.identity }.distinct().size),
                style = MaterialTheme.typography.labelSmall
            )
        }
        Box {
            MessagingAction(MessagingSymbol.More, stringResource(R.string.sms_more), { menuOpen = true })
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.veilid_group_details)) },
                    onClick = {
                        menuOpen = false
                        showProfile = true
                    }
                )
                // Offered only when there is draft text or a pending send, and its confirmation
                // only calls model.discardDraft.
                if (model.text.isNotEmpty() || model.sendPending) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sms_delete_conversation)) },
                        onClick = {
                            menuOpen = false
                            confirmDeleteVeilidChat = true
                        }
                    )
                }
            }
        }
    }
    // Busy, general-problem and draft-storage-problem indicators are independent, so more than one
    // can show at once.
    if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (model.problem) Text(stringResource(R.string.veilid_ui_problem), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    if (model.storageProblem) Text(stringResource(R.string.veilid_rich_draft_storage_problem), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    if (group.frozen) Text(
        stringResource(R.string.veilid_group_paused),
        modifier = Modifier.padding(vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall
    )
    // Starts scrolled to the last message's index; with no messages, -1 is coerced to 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (group.messages.size - 1).coerceAtLeast(0))
    val identity = model.state.identity
    // Keyed by both the signed-in identity and the group id, so switching either one gives
    // separate keyboard state.
    val keyboardState = rememberConversationKeyboard("group:$identity:${group.id}")
    // Keeps only the messages that keyboardState.matches accepts, and flags deleted or expired
    // messages as hidden for that check.
    val visibleMessages = group.messages.filter {
        keyboardState.matches(it.text, hidden = it.deleted || it.expired)
    }
    // Both the composer and keyboard replies use this gate; it is false while a send is pending,
    // so the draft stays locked during a retry.
    val canSend = model.draftReady && !model.busy && !model.sendPending && group.joined && !group.frozen
    // Follow new messages only while the list is already near its end.
    LaunchedEffect(group.id, visibleMessages.size) {
        if (visibleMessages.isNotEmpty()) {
            // Before the first layout there are no visible items and this falls back to 0.
            // Example: with 10 visible messages, a last visible index of 8 meets the threshold of
            // 8 and scrolls to index 9, while an index of 5 leaves the position alone.
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            if (lastVisible >= visibleMessages.size - 2) {
                listState.scrollToItem(visibleMessages.lastIndex)
            }
        }
    }
    // Blocked while the menu or any dialog is open, so keyboard navigation does not act behind
    // them.
    ConversationKeyboardPane(
        keys = keyboardState,
        ids = visibleMessages.map { it.id },
        list = listState,
        composerEnabled = canSend,
        blocked = menuOpen || showProfile || showEdit || confirmLeaveVeilidGroup || confirmDeleteVeilidChat,
        onReply = { messageId ->
            val current = model.currentGroup
            val message = current?.messages?.firstOrNull { it.id == messageId }
            if (model.state.identity != identity ||
                current?.id != group.id ||
                !canSend ||
                current?.canReply != true ||
                message == null ||
                message.deleted ||
                message.expired
            ) false else {
                // Reached only after re-reading model.currentGroup at call time, because the
                // callback can run after the identity or group has changed. It returns true only
                // if the model then reports this message as the reply target; any failed check
                // returns false.
                model.reply(message)
                model.replyTo == messageId
            }
        },
        onMenu = {
            menuOpen = true
            true
        }
    ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by message id, so ids must be unique within the visible list.
                items(visibleMessages, key = { it.id }) { message ->
                    val prior = visibleMessages.getOrNull(visibleMessages.indexOf(message) - 1)
                    // Only ordinary messages, not deleted, expired, group actions or unviewable
                    // ones, get a date divider. The prior message's timestamp is passed only if
                    // that message is ordinary too, otherwise null.
                    if (!message.deleted && !message.expired && message.groupAction == null && message.cannotView == null) ConversationDateDivider(prior?.takeIf {
                        !it.deleted && !it.expired && it.groupAction == null && it.cannotView == null
                    }?.timestamp, message.timestamp)
                    // A "leave" action shows the sender's contact name, or the generic member
                    // label, followed by the left text. Any other action shows the generic changed
                    // text. Newlines are replaced with spaces so the notice stays one line. Other
                    // messages go to VeilidGroupMessageItem, whose result is invoked with this
                    // item scope and the message's index in visibleMessages.
                    if (message.groupAction != null) Text(
                        (if (message.groupAction == "leave") "${model.state.contacts.firstOrNull { it.identity == message.sender }?.name ?: stringResource(R.string.veilid_group_member)} ${stringResource(R.string.veilid_group_left)}" else stringResource(R.string.veilid_group_changed)).replace("\n", " "),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    ) else VeilidGroupMessageItem(visibleMessages, keyboardState, group, model)(this, visibleMessages.indexOf(message))
                }
            }
            // The join button calls model.accept and is disabled while busy or while the group is
            // paused.
            if (!group.joined) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.veilid_group_join_detail), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = model::accept, enabled = !model.busy && !group.frozen, content = {
                        Text(stringResource(R.string.veilid_group_join))
                    })
                }
            }
            // Also shown when not joined if a send is pending, so the retry button stays
            // reachable.
            if (group.joined || model.sendPending) {
                model.replyTo?.let {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.veilid_rich_reply_reference), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                        MessagingAction(
                            MessagingSymbol.Close,
                            stringResource(R.string.veilid_rich_cancel_reply),
                            { model.reply(null) },
                            enabled = !model.sendPending
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                    OutlinedTextField(
                        value = model.text,
                        onValueChange = model::text,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(max = LocalConversationComposerHeight.current)
                            .conversationEditor(keyboardState),
                        enabled = canSend,
                        placeholder = { Text(stringResource(R.string.veilid_message_hint)) },
                        maxLines = 5,
                        shape = RoundedCornerShape(24.dp)
                    )
                    // Looser than canSend: while a send is pending the button stays enabled as a
                    // retry regardless of joined, paused or blank-text state, needing only
                    // draftReady and not busy.
                    MessagingAction(
                        MessagingSymbol.Send,
                        if (model.sendPending) stringResource(R.string.veilid_rich_retry_send) else stringResource(R.string.veilid_send),
                        model::send,
                        Modifier.padding(bottom = 4.dp),
                        enabled = model.draftReady && !model.busy && (model.sendPending || (group.joined && !group.frozen && model.text.isNotBlank()))
                    )
                }
            }
    }
    // Lists members once per identity. Your own identity shows as "you"; others show the contact
    // name, then the member's own name if it is not blank, then the generic label. Leave closes
    // this dialog and opens the leave confirmation. The confirm slot offers Edit only to a joined
    // admin of an unpaused group, and otherwise shows a second Close.
    if (showProfile) AlertDialog(
        onDismissRequest = { showProfile = false },
        title = { Text(group.title) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                group.members.distinctBy { it.identity }.forEach { member ->
                    val name = if (member.identity != model.state.identity) {
                        model.state.contacts.firstOrNull { it.identity == member.identity }?.name
                            ?: member.name.ifBlank { stringResource(R.string.veilid_group_member) }
                    } else {
                        stringResource(R.string.veilid_group_you)
                    }
                    Text(name)
                }
                TextButton(onClick = { showProfile = false; confirmLeaveVeilidGroup = true }, content = { Text(stringResource(R.string.veilid_group_leave)) })
            }
        },
        confirmButton = { if (group.admin && group.joined && !group.frozen) TextButton(onClick = { showProfile = false; showEdit = true }, content = { Text(stringResource(R.string.veilid_group_edit)) }) else TextButton(onClick = { showProfile = false }, content = { Text(stringResource(R.string.close)) }) },
        dismissButton = { TextButton(onClick = { showProfile = false }, content = { Text(stringResource(R.string.close)) }) }
    )
    // Opened with the current group, so the editor runs in update mode.
    if (showEdit) VeilidGroupEditor(model, group, onDismiss = { showEdit = false })
    // Cannot be dismissed or cancelled while busy. The dialog closes only when model.leave invokes
    // the callback it is given.
    if (confirmLeaveVeilidGroup) AlertDialog(
        onDismissRequest = { if (!model.busy) confirmLeaveVeilidGroup = false },
        title = { Text(stringResource(R.string.veilid_group_leave)) },
        text = { Text(stringResource(R.string.veilid_group_leave_confirm)) },
        confirmButton = { TextButton(onClick = { model.leave { confirmLeaveVeilidGroup = false } }, enabled = !model.busy, content = { Text(stringResource(R.string.veilid_group_leave)) }) },
        dismissButton = { TextButton(onClick = { confirmLeaveVeilidGroup = false }, enabled = !model.busy, content = { Text(stringResource(R.string.cancel)) }) }
    )
    // Confirming discards the draft and closes the dialog.
    if (confirmDeleteVeilidChat) AlertDialog(
        onDismissRequest = { confirmDeleteVeilidChat = false },
        title = { Text(stringResource(R.string.sms_delete_conversation)) },
        text = { Text(stringResource(R.string.veilid_group_delete_chat_confirm)) },
        confirmButton = { TextButton(onClick = { model.discardDraft(); confirmDeleteVeilidChat = false }, enabled = !model.busy, content = { Text(stringResource(R.string.sms_delete_conversation)) }) },
        dismissButton = { TextButton(onClick = { confirmDeleteVeilidChat = false }, content = { Text(stringResource(R.string.cancel)) }) }
    )
}

/**
 * With a null group the dialog creates a group; otherwise it edits the given one. Title and
 * selection are remembered per group id, so opening another group resets them.
 */
@Composable
fun VeilidGroupEditor(model: VeilidGroupViewModel, group: VeilidGroup? = null, onDismiss: () -> Unit) {
    var title by remember(group?.id) { mutableStateOf(group?.title ?: "") }
    // Preselects eligible contacts whose identity appears among the group's members, stored as
    // contact ids; for a new group this is empty.
    var selected by remember(group?.id) {
        mutableStateOf(model.eligibleContacts.filter { contact -> group?.members?.any { it.identity == contact.identity } == true }.map { it.id }.toSet())
    }
    // Your own identity is excluded from the choices. The effect below drops selected ids that
    // leave this list.
    val contacts = model.eligibleContacts.filter { it.identity != model.state.identity }
    // Drop selections for contacts that are no longer available.
    LaunchedEffect(contacts.map { it.id }) { selected = selected.intersect(contacts.map { it.id }.toSet()) }
    // Confirm needs a non-blank title and at least one selected contact, then calls create or
    // update with onDismiss as the completion callback. Dismissing is refused while busy.
    AlertDialog(
        onDismissRequest = { if (!model.busy) onDismiss() },
        title = { Text(stringResource(if (group == null) R.string.veilid_group_new else R.string.veilid_group_edit)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Titles are cut to 128 characters as they are typed.
                OutlinedTextField(title, { title = it.take(128) }, enabled = !model.busy, modifier = Modifier.fillMaxWidth().messageFieldFocus(), label = { Text(stringResource(R.string.veilid_group_name)) }, singleLine = true)
                if (contacts.isEmpty()) Text(stringResource(R.string.veilid_group_no_contacts), style = MaterialTheme.typography.bodySmall)
                Column(modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    contacts.forEach { contact ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = contact.id in selected,
                                onCheckedChange = {
                                    selected = when {
                                        // Checking adds a contact only while fewer than 7 are
                                        // selected; with 7 selected a further check falls to the
                                        // else branch, and the box stays unchecked because it
                                        // reflects selected.
                                        it && selected.size < 7 -> selected + contact.id
                                        !it -> selected - contact.id
                                        else -> selected
                                    }
                                },
                                modifier = Modifier.semantics { contentDescription = contact.name }
                                ,
                                enabled = !model.busy
                            )
                            Text(contact.name, modifier = Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // The update-limit note is shown only when editing an existing group.
                if (group != null) Text(stringResource(R.string.veilid_group_update_limit), style = MaterialTheme.typography.bodySmall)
                if (model.problem) Text(stringResource(R.string.veilid_ui_problem), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = { if (group == null) model.create(title, selected, onDismiss) else model.update(title, selected, onDismiss) }, enabled = !model.busy && title.isNotBlank() && selected.isNotEmpty(), content = { Text(if (group == null) stringResource(R.string.veilid_group_create) else stringResource(R.string.veilid_rich_save_edit)) })
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !model.busy, content = { Text(stringResource(R.string.cancel)) }) }
    )
}
