package org.fenvirex.communicator

import android.net.Uri
import android.provider.Telephony
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat

/** The carrier MMS conversation: the open record's recipients, text, media, actions and thread history. */
@Composable
fun MmsConversation(model: MmsViewModel, onBack: () -> Unit) {
    val record = model.current ?: return
    BackHandler(onBack = onBack)
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) model.attach(uri)
    }
    // A pick staged from the new-message screen opens the picker once the draft is shown.
    LaunchedEffect(model.attachmentStage.staged, record.id) {
        if (model.attachmentStage.staged && record.state == MmsState.DRAFT) {
            model.clearAttachment()
            picker.launch("*/*")
        }
    }
    var reviewing by remember(record.id) { mutableStateOf(false) }
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
    val typed = record.address.substringAfterLast(';').substringAfterLast(',').trim()
    val book = LocalPhoneContacts.current?.state?.book
    val contacts = if (typed.isEmpty() || record.state != MmsState.DRAFT) emptyList() else
        book?.phones.orEmpty().filter { it.name.contains(typed, true) || it.number.contains(typed) }.take(20)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row {
            IconButton(onClick = onBack) {
                MessagingIcon(MessagingSymbol.Back, stringResource(R.string.back))
            }
            Text(
                record.address.ifBlank { stringResource(R.string.mms_start) },
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        if (model.problem) Text(stringResource(R.string.mms_problem), color = MaterialTheme.colorScheme.error)
        if (record.detail.isNotEmpty()) Text(record.detail, style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val messages = MessageItemsContent(model.history, format, model)
            items(model.history.size) { messages(this, it) }
            if (record.state == MmsState.DRAFT) {
                val rows = ContactItemsContent(contacts, record, model)
                items(contacts.size) { rows(this, it) }
            }
        }
        if (record.state == MmsState.DRAFT) {
            OutlinedTextField(
                value = record.address,
                onValueChange = model::address,
                label = ComposableSingletonsMmsScreens.recipientsText,
                trailingIcon = { IconButton(onClick = { model.address("") }, content = ComposableSingletonsMmsScreens.removeRecipientIcon) },
                enabled = !model.busy && !model.confirm,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = record.body,
                onValueChange = remember(model) { UpdateBodyAction(model) },
                label = { Text(stringResource(R.string.sms_flow_message)) },
                enabled = !model.busy && !model.confirm,
                modifier = Modifier.fillMaxWidth(),
            )
            if (record.sharePending) {
                Text(stringResource(R.string.mms_share_attachment_pending))
                TextButton(onClick = RemoveMediaAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.shareWithoutAttachmentText)
            } else if (record.attachment.isNotEmpty()) {
                Row {
                    Text(record.mime, modifier = Modifier.padding(top = 12.dp))
                    TextButton(onClick = RemoveMediaAction(model), enabled = !model.busy) { Text(stringResource(R.string.mms_remove_media)) }
                }
            } else {
                TextButton(onClick = { picker.launch("*/*") }, enabled = !model.busy) { Text(stringResource(R.string.mms_add_media)) }
            }
            Button(onClick = AskSendAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.sendButtonText)
        } else {
            CarrierRecordActions(record, model) { reviewing = true }
        }
    }
    if (record.shareAddress.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = {},
            title = ComposableSingletonsMmsScreens.shareConflictTitleText,
            text = ComposableSingletonsMmsScreens.shareConflictBodyText,
            confirmButton = { TextButton(onClick = AppendSharedDraftAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.shareAppendButtonText) },
            dismissButton = { TextButton(onClick = ChooseOtherRecipientAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.shareOtherRecipientButtonText) },
        )
    }
    if (model.confirm) {
        AlertDialog(
            onDismissRequest = CancelConfirmAction(model),
            title = { Text(stringResource(R.string.mms_confirm_carrier)) },
            text = { Text(model.reviewedSubscription?.let { "${it.label} · ${record.address}" } ?: record.address) },
            confirmButton = { Button(onClick = SendAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.sendButtonText) },
            dismissButton = { TextButton(onClick = CancelConfirmAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.cancelButtonText) },
        )
    }
    if (reviewing) {
        AlertDialog(
            onDismissRequest = { reviewing = false },
            title = ComposableSingletonsMmsScreens.retryText,
            text = ComposableSingletonsMmsScreens.retryWarningText,
            confirmButton = { Button(onClick = { reviewing = false; model.reviewRetry() }, content = ComposableSingletonsMmsScreens.retryButtonText) },
            dismissButton = { TextButton(onClick = { reviewing = false }, content = ComposableSingletonsMmsScreens.cancelDialogButtonText) },
        )
    }
}

/** The state of a record that is not a draft, with the action its state allows. */
@Composable
private fun CarrierRecordActions(record: MmsRecord, model: MmsViewModel, review: () -> Unit) {
    Text(stringResource(stateText(record)))
    when {
        record.location.isNotEmpty() && (record.state == MmsState.NOTICE || record.state == MmsState.FAILED) ->
            Button(onClick = DownloadAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.downloadButtonText)
        record.location.isNotEmpty() && record.state == MmsState.UNKNOWN ->
            Button(onClick = FinishSavedDownloadAction(model), enabled = !model.busy, content = ComposableSingletonsMmsScreens.finishDownloadButtonText)
        record.location.isEmpty() && (record.state == MmsState.FAILED || record.state == MmsState.UNKNOWN) ->
            Button(onClick = review, enabled = !model.busy, content = ComposableSingletonsMmsScreens.reviewButtonText)
    }
}

private fun stateText(record: MmsRecord): Int = when (record.state) {
    MmsState.NOTICE -> R.string.mms_waiting_download
    MmsState.DOWNLOADING -> R.string.mms_downloading
    MmsState.READY, MmsState.HANDOFF -> R.string.mms_sending
    MmsState.RECEIVED -> R.string.mms_received
    MmsState.SENT -> R.string.sms_state_sent
    MmsState.FAILED -> R.string.sms_state_failed
    MmsState.UNKNOWN -> R.string.sms_state_unknown
    MmsState.DRAFT -> R.string.sms_state_draft
}

/** The open record's state under the history message it stands for. */
@Composable
internal fun CarrierMmsStatus(message: SmsMessage, model: MmsViewModel) {
    val record = model.current ?: return
    if (record.state == MmsState.DRAFT || message.mms == null || message.mms.id != record.provider) return
    Text(stringResource(stateText(record)), style = MaterialTheme.typography.labelSmall)
}

/** Footer under a history bubble: the MMS state when the bubble is the open record's message. */
@Composable
internal fun MessageBubbleFooter(message: SmsMessage) {
    val model = LocalCarrierMms.current ?: return
    CarrierMmsStatusItem(message, model)
}

/** A received MMS part from the Telephony provider: the image when it decodes, and a button to save it to a chosen document. */
@Composable
internal fun CarrierMediaPart(partId: Long, mime: String) {
    val context = LocalContext.current
    val uri = remember(partId) { Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, "part/$partId") }
    val image by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, uri, mime) {
        value = withContext(Dispatchers.IO) { decodeCarrierImage(mime, context, uri) }
    }
    val failed = remember(partId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { destination: Uri? ->
        if (destination != null) scope.launch { saveCarrierMedia(context, uri, destination, failed) }
    }
    image?.let { Image(it, contentDescription = stringResource(R.string.mms_attachment), modifier = Modifier.fillMaxWidth()) }
    // The bubble's content colour: the theme's primary would be blue on the blue bubble.
    TextButton(onClick = { saver.launch("attachment-$partId") }, colors = ButtonDefaults.textButtonColors(contentColor = LocalContentColor.current), content = ComposableSingletonsMmsScreens.saveMediaButtonText)
    if (failed.value) Text(stringResource(R.string.mms_problem))
}

/**
 * While an MMS thread is on screen, holds it as the visible carrier thread and marks its unread
 * incoming messages read each time the history changes; a stale lease stops the marking.
 */
@Composable
internal fun ObserveCarrierRead(
    thread: Long?,
    history: List<SmsMessage>,
    refreshSms: () -> Unit,
    markRead: suspend (Long, List<Long>, () -> Boolean) -> Unit,
) {
    val token = remember { Any() }
    DisposableEffect(thread) {
        if (thread != null) refreshSms()
        onDispose { CarrierReadState.hidden(token) }
    }
    LaunchedEffect(thread, history) {
        val id = thread ?: return@LaunchedEffect
        val lease = CarrierReadState.visible(token, id)
        val unread = history.filter { it.threadId == id && !it.read && it.type == Telephony.Sms.MESSAGE_TYPE_INBOX }.map { it.id }
        if (unread.isNotEmpty()) markRead(id, unread) { CarrierReadState.current(token, id, lease) }
    }
}
