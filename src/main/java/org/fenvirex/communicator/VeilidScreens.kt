/*
 * Chooses between the contact and group list, a group conversation and a 1:1 conversation, and
 * draws the 1:1 conversation in full. The choice comes from the view models: an open group wins
 * over an open contact, and with neither the list is shown. Composables keep only local dialog
 * flags and edit text; every action calls into VeilidViewModel or VeilidGroupViewModel, and the
 * next recomposition shows the result. The 1:1 conversation routes picker, export and permission
 * results back to the model through activity result launchers. Its composer buttons are enabled or
 * disabled by model flags such as busy and sendPending.
 */
package org.fenvirex.communicator

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The private-messaging workspace: the contact and group list, or the open 1:1 or group
 * conversation. inboxButton shows the way back to the inbox (onInbox).
 */
@Composable
internal fun VeilidApp(
    viewModel: VeilidViewModel,
    groups: VeilidGroupViewModel,
    onInbox: () -> Unit,
    onAppSettings: () -> Unit,
    inboxButton: Boolean,
) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
            // The property is copied into a local so the null check below smart-casts it to a
            // non-null contact.
            val contact = viewModel.currentContact
            when {
                // Checked first, so when a group and a contact are both current the group
                // conversation is shown.
                groups.currentGroup != null -> {
                    // This BackHandler lives only in this branch, so system back leaves the group;
                    // the 1:1 conversation registers its own.
                    BackHandler { groups.back() }
                    VeilidGroupConversation(groups) { groups.back() }
                }
                contact != null -> VeilidConversation(viewModel, contact)
                else -> VeilidContactList(viewModel, groups, onInbox, onAppSettings, inboxButton)
            }
        }
    }
}

/**
 * The list screen: a header with actions, connection status, a problem banner, groups followed by
 * contacts, and the contact import and new group dialogs.
 */
@Composable
private fun ColumnScope.VeilidContactList(
    model: VeilidViewModel,
    groups: VeilidGroupViewModel,
    onInbox: () -> Unit,
    onAppSettings: () -> Unit,
    inboxButton: Boolean,
) {
    // Dialog flags are plain remembered state held in the composition, not in the model.
    var importOpen by remember { mutableStateOf(false) }
    var groupOpen by remember { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        if (inboxButton) MessagingAction(MessagingSymbol.Back, stringResource(R.string.back), onInbox)
        Text(
            stringResource(R.string.veilid_ui_title),
            modifier = Modifier.weight(1f).semantics { heading() },
            style = MaterialTheme.typography.titleLarge
        )
        // Adding a contact needs an own identity; while identity is empty the button stays
        // disabled.
        MessagingAction(MessagingSymbol.Plus, stringResource(R.string.veilid_add_contact), { importOpen = true }, enabled = model.state.identity.isNotEmpty())
        // A new group needs a ready draft and at least one contact eligible as a member.
        MessagingAction(MessagingSymbol.Person, stringResource(R.string.veilid_group_new), { groupOpen = true }, enabled = groups.draftReady && groups.eligibleContacts.isNotEmpty())
        MessagingAction(MessagingSymbol.Settings, stringResource(R.string.settings), onAppSettings)
    }
    // Only the exact strings "connected" and "connecting" map to their labels; any other value,
    // empty included, shows disconnected.
    Text(
        stringResource(
            when (model.state.connection) {
                "connected" -> R.string.veilid_ui_connected
                "connecting" -> R.string.veilid_ui_connecting
                else -> R.string.veilid_ui_disconnected
            }
        ),
        style = MaterialTheme.typography.labelMedium
    )
    if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // The banner appears when either model reports a problem, and its button calls model.refresh.
    if (model.problem || groups.problem) {
        Text(stringResource(R.string.veilid_ui_problem), color = MaterialTheme.colorScheme.error)
        TextButton(onClick = model::refresh) { Text(stringResource(R.string.veilid_refresh)) }
    }
    val contacts = model.state.contacts
    // The empty hint shows only when there are neither contacts nor groups.
    if (contacts.isEmpty() && model.state.groups.isEmpty()) {
        Text(stringResource(R.string.veilid_empty_contacts), modifier = Modifier.padding(vertical = 16.dp))
    }
    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
        // Keys get a "group:" or "contact:" prefix so a group and a contact with the same id do
        // not produce duplicate keys, which LazyColumn rejects.
        items(model.state.groups, key = { "group:" + it.id }) { group ->
            VeilidGroupRow(group) { groups.select(group.id) }
        }
        items(contacts, key = { "contact:" + it.id }) { contact ->
            Surface(onClick = { model.contact(contact.id) }, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp)) {
                    Text(contact.name, style = MaterialTheme.typography.titleMedium)
                    // The subtitle is the last message's text; only a contact with no messages
                    // falls back to the verified or unverified label.
                    Text(
                        contact.messages.lastOrNull()?.text
                            ?: stringResource(if (contact.verified) R.string.veilid_verified else R.string.veilid_unverified),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    if (importOpen) {
        // Confirming calls importContact and closes the dialog at once, without waiting for the
        // import to finish.
        AlertDialog(
            onDismissRequest = { importOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.importContact()
                        importOpen = false
                    },
                    enabled = model.importCard.isNotBlank() && !model.busy
                ) { Text(stringResource(R.string.veilid_import)) }
            },
            dismissButton = { TextButton(onClick = { importOpen = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.veilid_add_contact)) },
            text = {
                Column {
                    Text(stringResource(R.string.veilid_import_detail), style = MaterialTheme.typography.bodySmall)
                    // The card text lives in model.importCard, so it is kept when the dialog is
                    // dismissed and reopened.
                    OutlinedTextField(
                        value = model.importCard,
                        onValueChange = model::card,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.veilid_contact_card)) },
                        maxLines = 6
                    )
                }
            }
        )
    }
    // The editor is shown while groupOpen is set; its trailing callback clears the flag.
    if (groupOpen) VeilidGroupEditor(groups, null) { groupOpen = false }
}

/** The open 1:1 conversation with its composer, attachments, voice notes and message actions. */
@Composable
internal fun ColumnScope.VeilidConversation(model: VeilidViewModel, contact: VeilidContact) {
    // Keyed on the model: onPrivateWorkspaceShown runs when the conversation enters composition
    // and onPrivateWorkspaceHidden when it leaves or the model changes.
    DisposableEffect(model) {
        model.onPrivateWorkspaceShown()
        onDispose { model.onPrivateWorkspaceHidden() }
    }
    BackHandler { model.back() }
    val context = LocalContext.current
    var verifyOpen by remember { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }
    // Metadata removal starts checked, and the choice is kept for as long as the conversation
    // stays composed.
    var stripMetadata by remember { mutableStateOf(true) }
    // editing holds the message under edit and also opens the edit dialog; editText is the draft
    // shown in that dialog.
    var editing by remember { mutableStateOf<VeilidMessage?>(null) }
    var editText by remember { mutableStateOf("") }
    // OpenDocument hands the model a null uri when the user cancels the picker.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { model.selectedAttachment(it) }
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { model.exportSelected(it) }
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.voicePermission(it) }
    // rich gates attachments, voice notes and the per-message actions; sending plain text needs
    // only verification.
    val rich = contact.verified && contact.richReady
    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        MessagingAction(MessagingSymbol.Back, stringResource(R.string.back), model::back)
        Column(modifier = Modifier.weight(1f)) {
            Text(contact.name, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            Text(
                stringResource(
                    when {
                        // Typing takes priority over the verification label.
                        contact.typing -> R.string.veilid_rich_typing
                        contact.verified -> R.string.veilid_verified
                        else -> R.string.veilid_unverified
                    }
                ),
                style = MaterialTheme.typography.labelSmall
            )
        }
        if (!contact.verified) TextButton(onClick = { verifyOpen = true }) { Text(stringResource(R.string.veilid_verify)) }
    }
    if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (model.problem) Text(stringResource(R.string.veilid_ui_problem), color = MaterialTheme.colorScheme.error)
    if (!contact.sessionReady) Text(stringResource(R.string.veilid_session_waiting), style = MaterialTheme.typography.bodySmall)
    val messages = contact.messages
    // The list starts at the last message; for an empty list the index -1 is raised to 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (messages.size - 1).coerceAtLeast(0))
    // Reruns when the contact or the message count changes, so a conversation growing from 10 to
    // 11 messages scrolls to index 10; an edit that keeps the count does not scroll.
    LaunchedEffect(contact.id, messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    LazyColumn(
        state = listState,
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (messages.isEmpty()) item { Text(stringResource(R.string.veilid_ui_empty)) }
        // Message ids serve as keys and must be unique within the list.
        items(messages.size, key = { messages[it].id }) { index ->
            val message = messages[index]
            val outgoing = message.direction == "outgoing"
            // Keyed on the id, so an incoming message is marked read once when its item is
            // composed, and again only if the item leaves and re-enters composition.
            LaunchedEffect(message.id) { if (!outgoing) model.markVisibleRead(message) }
            // The previous message's timestamp is passed so the divider appears only where the day
            // changes; index 0 passes null.
            ConversationDateDivider(messages.getOrNull(index - 1)?.timestamp, message.timestamp)
            // Deleted, expired and synchronized messages get no action row, and no message gets
            // one while busy or without rich support.
            val actionable = rich && !model.busy && !message.deleted && !message.expired && !message.synchronized
            MessageBubbleFrame(
                carrier = false,
                outgoing = outgoing,
                stamp = veilidTime(message.timestamp, context),
                transport = message.status,
                footer = {
                    if (actionable) Row {
                        TextButton(onClick = { model.reply(message) }) { Text(stringResource(R.string.veilid_rich_reply)) }
                        // mine tells whether the user already gave this reaction, so the same
                        // button adds it or removes it.
                        val mine = message.reactions.any { it.mine && it.value == "\uD83D\uDC4D" }
                        TextButton(onClick = { model.event("reaction", message.id, reaction = "\uD83D\uDC4D", remove = mine) }) {
                            Text(stringResource(R.string.veilid_rich_react))
                        }
                        // Only outgoing messages can be edited or deleted.
                        if (outgoing) {
                            TextButton(onClick = { editing = message; editText = message.text }) { Text(stringResource(R.string.veilid_rich_edit)) }
                            TextButton(onClick = { model.event("delete", message.id) }) { Text(stringResource(R.string.veilid_rich_delete)) }
                        }
                    }
                }
            ) {
                VeilidMessageBody(message)
                message.attachment?.let { info ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(info.name, modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Open and save need a complete attachment and no other attachment read in
                        // progress.
                        TextButton(onClick = { model.openAttachment(info) }, enabled = info.complete && !model.attachmentReading) {
                            Text(stringResource(R.string.veilid_attachment_open))
                        }
                        TextButton(
                            onClick = { model.prepareExport(info)?.let(exporter::launch) },
                            enabled = info.complete && !model.attachmentReading
                        ) { Text(stringResource(R.string.veilid_attachment_save)) }
                    }
                }
            }
        }
    }
    // attachmentError is a string resource id, turned into text here.
    model.attachmentError?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    if (model.draftStorageProblem) Text(stringResource(R.string.veilid_rich_draft_storage_problem), color = MaterialTheme.colorScheme.error)
    if (model.attachmentReading) Text(stringResource(R.string.veilid_attachment_downloading), style = MaterialTheme.typography.bodySmall)
    model.replyTarget?.let { target ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.veilid_rich_replying) + ": " + target.text,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall
            )
            // Clearing the reply target is blocked while a send is pending.
            MessagingAction(MessagingSymbol.Close, stringResource(R.string.veilid_rich_cancel_reply), { model.reply(null) }, enabled = !model.sendPending)
        }
    }
    model.currentAttachment?.let { attachment ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(attachment.name, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Removing the attachment is blocked while busy or while a send is pending.
            TextButton(onClick = model::removeAttachment, enabled = !model.busy && !model.sendPending) {
                Text(stringResource(R.string.veilid_attachment_remove))
            }
        }
    }
    if (model.attachmentPreparing) {
        val progress = model.attachmentProgress
        // A null progress gives an indeterminate bar; a value gives a determinate bar read through
        // the lambda.
        if (progress == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.veilid_attachment_preparing), modifier = Modifier.weight(1f))
            TextButton(onClick = model::cancelAttachmentImport) { Text(stringResource(R.string.cancel)) }
        }
    }
    if (model.voiceRecording) {
        // The first callback stops and keeps the recording, the second stops and discards it.
        VeilidVoiceControls(model.recordingSeconds, { model.stopVoiceRecording() }, { model.stopVoiceRecording(discard = true) })
    }
    // Retry appears only for a pending send that is not currently running.
    if (model.sendPending && !model.busy) TextButton(onClick = model::send) { Text(stringResource(R.string.veilid_rich_retry_send)) }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
        // Only one attachment per message: the button is disabled while one is selected.
        MessagingAction(MessagingSymbol.Plus, stringResource(R.string.veilid_attachment_add), { attachOpen = true }, enabled = rich && model.currentAttachment == null)
        MessagingAction(
            MessagingSymbol.Microphone,
            stringResource(R.string.veilid_voice_record),
            { if (model.beginVoicePermission()) microphone.launch(Manifest.permission.RECORD_AUDIO) },
            enabled = rich && model.messageText.isBlank() && !model.voiceRecording
        )
        // Disabled until the draft is loaded and while a send is pending, so the text cannot
        // change under a send in flight.
        OutlinedTextField(
            value = model.messageText,
            onValueChange = model::text,
            modifier = Modifier.weight(1f),
            enabled = model.draftReady && !model.sendPending,
            placeholder = { Text(stringResource(R.string.veilid_message_hint)) },
            maxLines = 5
        )
        MessagingAction(
            MessagingSymbol.Send,
            stringResource(R.string.veilid_send),
            model::send,
            enabled = contact.verified && !model.busy && (model.messageText.isNotBlank() || model.currentAttachment != null)
        )
    }
    if (attachOpen) {
        // The dialog closes first; the metadata choice is handed to beginAttachmentSelection, and
        // the picker, open to any type, starts only when that returns true.
        AlertDialog(
            onDismissRequest = { attachOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    attachOpen = false
                    if (model.beginAttachmentSelection(stripMetadata)) picker.launch(arrayOf("*/*"))
                }) { Text(stringResource(R.string.veilid_attachment_choose)) }
            },
            dismissButton = { TextButton(onClick = { attachOpen = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.veilid_attachment_add)) },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = stripMetadata, onCheckedChange = { stripMetadata = it })
                    Text(stringResource(R.string.veilid_attachment_remove_metadata))
                }
            }
        )
    }
    if (verifyOpen) {
        // Confirming needs the comparison checkbox ticked, which is stored in the model through
        // model::verification.
        AlertDialog(
            onDismissRequest = { verifyOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.verify()
                        verifyOpen = false
                    },
                    enabled = model.verificationConfirmed && !model.busy
                ) { Text(stringResource(R.string.veilid_verify)) }
            },
            dismissButton = { TextButton(onClick = { verifyOpen = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.veilid_ui_safety)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The safety number is selectable so it can be copied for comparison.
                    SelectionContainer { Text(contact.safetyNumber, style = MaterialTheme.typography.titleMedium) }
                    Text(stringResource(R.string.veilid_compare_detail), style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = model.verificationConfirmed, onCheckedChange = model::verification)
                        Text(stringResource(R.string.veilid_comparison_confirmed))
                    }
                }
            }
        )
    }
    // Each input is cut to 16,000 characters, so pasting 20,000 keeps the first 16,000; saving
    // sends an edit event for the message and closes the dialog.
    editing?.let { message ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.event("edit", message.id, text = editText)
                        editing = null
                    },
                    enabled = editText.isNotBlank()
                ) { Text(stringResource(R.string.veilid_rich_save_edit)) }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.veilid_rich_edit)) },
            text = { OutlinedTextField(value = editText, onValueChange = { editText = it.take(16_000) }, maxLines = 6) }
        )
    }
    // preview is destructured into the attachment info and a decoded bitmap; saving from it uses
    // the same export path as the attachment row.
    model.preview?.let { (info, bitmap) ->
        AlertDialog(
            onDismissRequest = model::dismissPreview,
            confirmButton = {
                TextButton(onClick = { model.prepareExport(info)?.let(exporter::launch) }) { Text(stringResource(R.string.veilid_attachment_save)) }
            },
            dismissButton = { TextButton(onClick = model::dismissPreview) { Text(stringResource(R.string.veilid_close)) } },
            title = { Text(info.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = { Image(bitmap.asImageBitmap(), contentDescription = info.name, modifier = Modifier.fillMaxWidth()) }
        )
    }
    // Media previews save through the same prepareExport and exporter path and are closed with
    // dismissMediaPreview.
    model.mediaPreview?.let { (info, source) ->
        VeilidMediaPreview(info, source, model::dismissMediaPreview) { model.prepareExport(info)?.let(exporter::launch) }
    }
}
