package org.fenvirex.communicator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * The sample inbox: sample conversations with filters, search, selection, pin, archive, block,
 * a composer with sample attachments and a simulated notification. Nothing here is sent.
 */
@Composable
internal fun SampleInboxApp(
    model: SampleInboxModel,
    onImportPack: (() -> Unit)? = null,
    onRestart: (() -> Unit)? = null,
    onStartDraft: (() -> Unit)? = null,
) {
    val state = model.state
    BackHandler(state.preview != null || state.dialog != null || state.openId != null || state.selectedIds.isNotEmpty() || state.query.isNotEmpty()) { model.back() }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.sample_inbox), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.sample_notice), style = MaterialTheme.typography.bodySmall)
            when {
                state.opening -> Text(stringResource(R.string.sample_loading))
                state.saving -> Text(stringResource(R.string.sample_saving), style = MaterialTheme.typography.labelSmall)
            }
            state.message?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry) { Text(stringResource(R.string.retry)) }
            }
            val open = state.conversations.firstOrNull { it.id == state.openId }
            if (open != null) SampleTimeline(model, open) else SampleInboxList(model, onImportPack, onRestart, onStartDraft)
        }
    }
    SampleInboxDialogs(model)
}

@Composable
private fun ColumnScope.SampleInboxList(
    model: SampleInboxModel,
    onImportPack: (() -> Unit)?,
    onRestart: (() -> Unit)?,
    onStartDraft: (() -> Unit)?,
) {
    val state = model.state
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(96, 1_000, 10_000).forEach { size ->
            FilterChip(state.datasetSize == size, { model.setDatasetSize(size) }, { Text("$size") })
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            SampleFilter.INBOX to R.string.sample_filter_inbox,
            SampleFilter.ARCHIVED to R.string.sample_filter_archived,
            SampleFilter.BLOCKED to R.string.sample_filter_blocked,
        ).forEach { (filter, label) ->
            FilterChip(state.filter == filter, { model.setFilter(filter) }, { Text(stringResource(label)) })
        }
    }
    OutlinedTextField(
        value = state.query,
        onValueChange = model::search,
        label = { Text(stringResource(R.string.sample_search)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    if (state.query.isNotEmpty()) {
        Text(pluralStringResource(R.plurals.sample_result_count, state.visibleConversations.size, state.visibleConversations.size))
    }
    if (state.selectedIds.isNotEmpty()) {
        Text(pluralStringResource(R.plurals.sample_selected_count, state.selectedIds.size, state.selectedIds.size))
        Row {
            if (state.filter == SampleFilter.BLOCKED) {
                TextButton(onClick = SelectionActionUnblockSelected(model)) { Text(stringResource(R.string.sample_unblock)) }
            } else {
                TextButton(onClick = SelectionActionPinSelected(model)) { Text(stringResource(R.string.sample_pin_toggle)) }
                TextButton(onClick = SelectionActionArchiveSelected(model)) { Text(stringResource(R.string.sample_archive_toggle)) }
                TextButton(onClick = SelectionActionMarkUnreadSelected(model)) { Text(stringResource(R.string.sample_mark_unread)) }
                TextButton(onClick = SelectionActionAskBlockSelected(model)) { Text(stringResource(R.string.sample_block)) }
            }
        }
        Row {
            TextButton(onClick = SelectionActionSelectAll(model)) { Text(stringResource(R.string.sample_select_all)) }
            TextButton(onClick = SelectionActionClearSelection(model)) { Text(stringResource(R.string.sample_clear_selection)) }
        }
    }
    if (state.canUndoArchive) {
        Row {
            Text(stringResource(R.string.sample_archived_notice), Modifier.weight(1f))
            TextButton(onClick = SampleInboxUndoArchive(model)) { Text(stringResource(R.string.sample_undo)) }
        }
    }
    Row {
        TextButton(onClick = model::showNotification) { Text(stringResource(R.string.sample_notification)) }
        onStartDraft?.let { TextButton(onClick = it) { Text(stringResource(R.string.sample_real_drafts)) } }
        onImportPack?.let { TextButton(onClick = it) { Text(stringResource(R.string.sample_load_library)) } }
        onRestart?.let { TextButton(onClick = it) { Text(stringResource(R.string.sample_close)) } }
    }
    val items = state.visibleConversations
    if (items.isEmpty() && !state.opening) {
        Text(stringResource(R.string.sample_empty), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.sample_empty_detail))
        return
    }
    val list = rememberLazyListState(state.inboxIndex, state.inboxOffset)
    LaunchedEffect(list, model) {
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }.collect(InboxScrollCollector(model))
    }
    val content = remember(items, model) { InboxConversationItem(items, model) }
    LazyColumn(Modifier.weight(1f), state = list) {
        items(
            items.size,
            key = InboxKey({ (it as SampleConversation).id }, items),
            contentType = InboxContentType({ "sample-conversation" }, items),
        ) { index -> content(this, index, currentComposer, 0) }
    }
}

/** One inbox row: a tap opens, or toggles selection while selecting; a long press selects. */
@OptIn(ExperimentalFoundationApi::class)
private val conversationRowContent: @Composable (SampleInboxModel, SampleConversation) -> Unit = { model, conversation ->
    val selecting = model.state.selectedIds.isNotEmpty()
    val selected = conversation.id in model.state.selectedIds
    Column(
        Modifier.fillMaxWidth()
            .combinedClickable(
                onClick = { if (selecting) model.toggleSelection(conversation.id) else model.open(conversation.id) },
                onLongClick = { model.toggleSelection(conversation.id) },
            )
            .padding(vertical = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(conversation.contact.initials, style = MaterialTheme.typography.labelLarge)
            Text(
                conversation.contact.name,
                Modifier.weight(1f),
                fontWeight = if (conversation.unread) FontWeight.Bold else FontWeight.Normal,
            )
            if (selected) Text(stringResource(R.string.sample_select))
            if (conversation.pinned) Text(stringResource(R.string.sample_pinned))
            if (conversation.unread) Text(stringResource(R.string.sample_unread))
        }
        Text(conversation.preview, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

/** Called by InboxConversationItem with its composer, as the lazy list's row content. */
@Suppress("CAST_NEVER_SUCCEEDS")
internal fun ConversationRow(model: SampleInboxModel, conversation: SampleConversation, composer: Composer, changed: Int) {
    (conversationRowContent as ComposableLambda).invoke(model, conversation, composer, changed)
}

@Composable
private fun ColumnScope.SampleTimeline(model: SampleInboxModel, conversation: SampleConversation) {
    val state = model.state
    Row {
        TextButton(onClick = model::back) { Text(stringResource(R.string.sample_close)) }
        Text(conversation.contact.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = model::showContact) { Text(stringResource(R.string.sample_contact)) }
        TextButton(onClick = { model.archive(conversation.id) }) {
            Text(stringResource(if (conversation.archived) R.string.sample_unarchive else R.string.sample_archive))
        }
    }
    val list = rememberLazyListState(state.timelineIndex, state.timelineOffset)
    LaunchedEffect(list, conversation.id) {
        if (!model.hasTimelineAnchor(conversation.id)) list.scrollToItem(maxOf(conversation.messages.size - 1, 0))
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .collect(ConversationScrollCollector(model))
    }
    LazyColumn(Modifier.weight(1f), state = list) {
        items(conversation.messages.size, key = { conversation.messages[it].id }) { index ->
            ConversationItemContent(index, conversation.messages, model)
        }
    }
    if (conversation.blocked) {
        Text(stringResource(R.string.sample_blocked_detail))
        return
    }
    state.composerAttachment?.let { attachment ->
        Row {
            Text(attachment.name, Modifier.weight(1f))
            TextButton(onClick = ConversationRemoveAttachment(model)) { Text(stringResource(R.string.sample_remove_attachment)) }
        }
    }
    OutlinedTextField(
        value = TextFieldValue(state.composerText, TextRange(state.composerSelectionStart, state.composerSelectionEnd), model.composerComposition),
        onValueChange = model::editComposerValue,
        label = { Text(stringResource(R.string.sample_composer)) },
        supportingText = { Text(stringResource(R.string.sample_composer_detail)) },
        modifier = Modifier.fillMaxWidth(),
    )
    Row {
        TextButton(onClick = ConversationShowAttachments(model)) { Text(stringResource(R.string.sample_attach)) }
        TextButton(onClick = model::addSample) { Text(stringResource(R.string.sample_add)) }
    }
}

/** One sample message: sender, text, and its attachment, which opens the preview. */
@Composable
internal fun SampleMessageBubble(message: SampleMessage, onPreview: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            stringResource(if (message.outgoing) R.string.sample_you else R.string.sample_incoming),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(message.text)
        message.attachment?.let { attachment ->
            TextButton(onClick = { onPreview(attachment.id) }) { Text(attachment.name) }
        }
    }
}

@Composable
private fun SampleInboxDialogs(model: SampleInboxModel) {
    val state = model.state
    val open = state.conversations.firstOrNull { it.id == state.openId }
    state.preview?.let { attachment ->
        AlertDialog(
            onDismissRequest = model::closePreview,
            confirmButton = { TextButton(onClick = model::closePreview) { Text(stringResource(R.string.sample_close)) } },
            title = { Text(attachment.name) },
            text = {
                Text(
                    stringResource(
                        when (attachment.kind) {
                            SampleAttachmentKind.AUDIO -> R.string.sample_audio_content
                            SampleAttachmentKind.DOCUMENT -> R.string.sample_document_content
                            else -> R.string.sample_preview_detail
                        },
                    ) + "\n" + pluralStringResource(R.plurals.sample_attachment_size, (attachment.bytes / 1024).toInt(), attachment.bytes / 1024),
                )
            },
        )
    }
    when (state.dialog) {
        SampleDialog.CONTACT -> if (open != null) AlertDialog(
            onDismissRequest = SampleDialogCloseDialog(model),
            confirmButton = { TextButton(onClick = SampleDialogCloseDialog(model)) { Text(stringResource(R.string.sample_close)) } },
            title = { Text(open.contact.name) },
            text = { Text(stringResource(R.string.sample_contact_detail) + "\n" + open.contact.address) },
        )
        SampleDialog.ATTACHMENTS -> AlertDialog(
            onDismissRequest = SampleDialogCloseDialog(model),
            confirmButton = { TextButton(onClick = SampleDialogCloseDialog(model)) { Text(stringResource(R.string.sample_close)) } },
            title = { Text(stringResource(R.string.sample_choose_attachment)) },
            text = {
                Column {
                    Text(stringResource(R.string.sample_attachment_library_detail))
                    state.attachments.forEach { attachment ->
                        TextButton(onClick = { model.chooseAttachment(attachment.id) }) { Text(attachment.name) }
                    }
                }
            },
        )
        SampleDialog.NOTIFICATION -> {
            val sender = state.conversations.firstOrNull { it.id == state.notificationId }
            AlertDialog(
                onDismissRequest = SampleDialogCloseDialog(model),
                confirmButton = { TextButton(onClick = SampleDialogOpenNotification(model)) { Text(stringResource(R.string.sample_open)) } },
                dismissButton = { TextButton(onClick = model::replyToNotification) { Text(stringResource(R.string.sample_reply)) } },
                title = { Text(stringResource(R.string.sample_notification_title)) },
                text = { Text(sender?.contact?.name ?: stringResource(R.string.sample_notification_redacted)) },
            )
        }
        SampleDialog.CONFIRM_BLOCK -> AlertDialog(
            onDismissRequest = SampleDialogCloseDialog(model),
            confirmButton = { TextButton(onClick = SampleDialogConfirmBlock(model)) { Text(stringResource(R.string.sample_block)) } },
            dismissButton = { TextButton(onClick = SampleDialogCloseDialog(model)) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.sample_confirm_block)) },
            text = { Text(stringResource(R.string.sample_block_confirmation_detail)) },
        )
        null -> Unit
    }
}
