package org.fenvirex.communicator

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Rows of the messaging settings list; the SMS access card is shown until SMS access is complete.
internal fun LazyListScope.messagingSettingsContent(
    state: SmsAccessState?,
    onPrivateMessages: () -> Unit,
    onGroupMessages: () -> Unit,
    onSmsMessages: () -> Unit,
    onLocalDrafts: () -> Unit,
    onSmsAccessRequest: () -> Unit,
    onSmsAccessSettings: () -> Unit,
) {
    item { ListItem({ Text(strings().privateMessages) }, Modifier.clickable(onClick = onPrivateMessages)) }
    item { ListItem({ Text(strings().groupMessages) }, Modifier.clickable(onClick = onGroupMessages)) }
    item { ListItem({ Text(strings().smsMessages) }, Modifier.clickable(onClick = onSmsMessages)) }
    item { ListItem({ Text(strings().localDrafts) }, Modifier.clickable(onClick = onLocalDrafts)) }
    // A null state also shows the card, so it appears before SMS access has been checked, not only
    // after a check fails.
    if (state == null || !state.roleHeld || !state.canRead) item { SmsAccessCard(state, onSmsAccessRequest, onSmsAccessSettings) }
}

@Composable internal fun MessageDrafts(model: DraftViewModel, sms: SmsViewModel, veilid: VeilidViewModel, groups: VeilidGroupViewModel, replies: List<PrivateReply>, onBack: () -> Unit, onOpen: (InboxRoute) -> Unit, onLegacy: (Draft) -> Unit, onSms: (String) -> Unit, onSmsReply: (String) -> Unit, onReply: (PrivateReply) -> Unit, onDiscardReply: (PrivateReply) -> Unit) {
    val drafts = sms.state.drafts
    val savedDrafts = veilid.savedDrafts
    val groupDrafts = groups.savedDrafts
    MessagePage(stringResource(R.string.local_drafts), onBack) {
        SmsProblems(sms)
        if (model.state.problem == DraftProblem.OPEN) Text(stringResource(R.string.open_drafts_failed), color = MaterialTheme.colorScheme.error)
        if (veilid.draftStorageProblem || groups.storageProblem) Text(stringResource(R.string.veilid_rich_draft_storage_problem), color = MaterialTheme.colorScheme.error)
        // The weight gives the list whatever height remains below the error messages above it.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // While SMS drafts load, the loading row takes the place of the section header, but
            // drafts already loaded stay listed below it.
            if (sms.state.loading) item { LoadingTextItem(strings().loadingSmsDrafts) }
            else if (drafts.isNotEmpty()) item { SectionHeader(strings().smsDraftsTitle) }
            // Compose lazy lists reject duplicate keys, so each draft kind gets its own key prefix
            // and each address may appear only once in drafts.
            items(drafts.size, MessageDraftsKey({ "sms:${(it as SmsDraftPreview).address}" }, drafts), MessageDraftsContentType(MessageDraftsNullContentType, drafts)) { index -> DeleteRow({ sms.deleteDraft(drafts[index].address) }) { MessageDraftsSmsItem(drafts) { onSms(it.address) }(this@items, index) } }
            if (sms.state.replyDrafts.isNotEmpty()) item { SectionHeader(stringResource(R.string.sms_reply_drafts)) }
            items(sms.state.replyDrafts, key = { "sms-reply:${it.id}" }) { draft -> DestinationRow(draft.recipient, "${stringResource(R.string.m8_sms)} · ${draft.body}", true, { onSmsReply(draft.id) }) }
            if (savedDrafts.isNotEmpty()) item { SectionHeader(strings().privateMessages) }
            items(savedDrafts.size, MessageDraftsKey({ "private:${(it as VeilidPrivateDraft).identity}" }, savedDrafts), MessageDraftsContentType({ MessageDraftItemContentType(it as VeilidPrivateDraft) }, savedDrafts)) { index -> MessageDraftItemContent(savedDrafts, veilid, onOpen)(this, index); HorizontalDivider() }
            if (groupDrafts.isNotEmpty()) item { SectionHeader(strings().groupMessages) }
            // Group drafts are kept in a map keyed by group id; its entries are listed.
            items(groupDrafts.toList(), key = { "group:${it.first}" }) { (group, draft) -> DestinationRow(veilid.state.groups.find { it.id == group }?.title.orEmpty(), "${stringResource(R.string.m8_veilid)} · ${draft.body}", false, { onOpen(InboxRoute.Group(veilid.state.identity, group)) }, group = true); HorizontalDivider() }
            if (replies.isNotEmpty()) item { SectionHeader(stringResource(R.string.m8_reply_drafts)) }
            items(replies.size, MessageDraftsKey({ "reply:${(it as PrivateReply).id}" }, replies), MessageDraftsContentType(MessageDraftsNullContentType, replies)) { index -> DeleteRow({ onDiscardReply(replies[index]) }) { MessageDraftsReplyItem(replies, veilid, onReply)(this@items, index) }; HorizontalDivider() }
            if (model.state.drafts.isNotEmpty()) item { SectionHeader(strings().legacyDraftsTitle) }
            // The key is turned into a String so it is a type Compose can save and restore.
            items(model.state.drafts.size, MessageDraftsKey({ "legacy:${(it as Draft).id}" }, model.state.drafts), MessageDraftsContentType(MessageDraftsNullContentType, model.state.drafts)) { index -> DeleteRow({ model.delete(model.state.drafts[index]) }) { MessageDraftsLegacyItem(model.state.drafts, onLegacy)(this@items, index) } }
        }
    }
}

/** Labels of the drafts page and of the messaging settings list. */
internal class MessageStrings(
    val privateMessages: String,
    val groupMessages: String,
    val smsMessages: String,
    val localDrafts: String,
    val delete: String,
    val loadingSmsDrafts: String,
    val smsDraftsTitle: String,
    val legacyDraftsTitle: String,
)

@Composable
internal fun strings() = MessageStrings(
    stringResource(R.string.launcher_private_conversation),
    stringResource(R.string.launcher_group_conversation),
    stringResource(R.string.launcher_sms_conversation),
    stringResource(R.string.local_drafts),
    stringResource(R.string.delete_draft),
    stringResource(R.string.loading_drafts),
    stringResource(R.string.transport_sms),
    stringResource(R.string.local_drafts),
)

@Composable
private fun LoadingTextItem(text: String) = Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
    LinearProgressIndicator(Modifier.fillMaxWidth())
    Text(text, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SectionHeader(text: String) = Text(text, Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)

// A draft row with a delete button at its end.
@Composable
private fun DeleteRow(delete: () -> Unit, row: @Composable () -> Unit) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Box(Modifier.weight(1f)) { row() }
    TextButton(onClick = delete) { Text(strings().delete) }
}

// Deletes a saved local draft: it is opened in the editor and deleted from there. If it could not
// be opened (a load or save is running), nothing is deleted.
private fun DraftViewModel.delete(draft: Draft) {
    openDraft(draft)
    if (state.editor?.id == draft.id) deleteDraft()
}

private fun setRecipientPickerRoute(state: MutableState<InboxRoute>, route: InboxRoute) {
    state.value = route
}

internal fun setRecipientChoice(
    state: MutableState<RecipientChoice?>,
    choice: RecipientChoice?,
) {
    state.value = choice
}
