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
    onFirstClick: () -> Unit,
    onSecondClick: () -> Unit,
    onThirdClick: () -> Unit,
    onFourthClick: () -> Unit,
    onSmsAccessRequest: () -> Unit,
    onSmsAccessSettings: () -> Unit,
) {
    item { ListItem({ Text(strings().privateMessages) }, Modifier.clickable(onClick = onFirstClick)) }
    item { ListItem({ Text(strings().groupMessages) }, Modifier.clickable(onClick = onSecondClick)) }
    item { ListItem({ Text(strings().smsMessages) }, Modifier.clickable(onClick = onThirdClick)) }
    item { ListItem({ Text(strings().localDrafts) }, Modifier.clickable(onClick = onFourthClick)) }
    // A null state also shows the card, so it appears before SMS access has been checked, not only
    // after a check fails.
    if (state == null || !state.roleHeld || !state.canRead) item { SmsAccessCard(state, onSmsAccessRequest, onSmsAccessSettings) }
}

@Composable internal fun MessageDrafts(model: DraftViewModel, sms: SmsViewModel, veilid: VeilidViewModel, groups: VeilidGroupViewModel, replies: List<PrivateReply>, onBack: () -> Unit, onOpen: (InboxRoute) -> Unit, onLegacy: (Draft) -> Unit, onSms: (String) -> Unit, onSmsReply: (String) -> Unit, onReply: (PrivateReply) -> Unit) {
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
            // Keys must be unique across the whole LazyColumn, so one thread id can appear in only
            // one SMS draft row.
            items(drafts, key = { it.address }) { draft -> Row(Modifier.fillMaxWidth().clickable { onSms(draft.address) }, verticalAlignment = Alignment.CenterVertically) { ListItem({ Text(smsDraftTitle(draft.address, draft.body)) }, Modifier.weight(1f), tonalElevation = 0.dp, shadowElevation = 0.dp); TextButton(onClick = { sms.deleteDraft(draft.address) }) { Text(strings().delete) } } }
            // Disabled during a load so repeated taps cannot start overlapping page loads.
            if (savedDrafts.isNotEmpty()) item { SectionHeader(strings().privateMessages) }
            items(savedDrafts, key = { it.target.recipient.localId }) { draft -> DeleteRow({ onOpen(draft.target.privateRoute()) }, { veilid.deleteDraft(draft.target.recipient.localId) }); HorizontalDivider() }
            if (groupDrafts.isNotEmpty()) item { SectionHeader(strings().groupMessages) }
            // Group drafts are kept in a map; only its values are listed, keyed by each target's
            // local id.
            items(groupDrafts.values.toList(), key = { it.target.localId }) { draft -> DeleteRow({ onOpen(draft.target.groupRoute()) }, { groups.deleteDraft(draft.target.localId) }); HorizontalDivider() }
            if (replies.isNotEmpty()) item { SectionHeader(strings().localDrafts) }
            // Deleting does nothing when the reply has no local id; opening still works.
            items(replies, key = { it.contact.result.recipient.localId }) { reply -> DeleteRow({ onReply(reply) }, { reply.contact.result.recipient.localId?.let(model::deleteReply) }); HorizontalDivider() }
            if (model.state.drafts.isNotEmpty()) item { SectionHeader(strings().legacyDraftsTitle) }
            // The key is turned into a String so it is a type Compose can save and restore.
            items(model.state.drafts, key = { it.key.toString() }) { draft -> Row(Modifier.fillMaxWidth().clickable { onLegacy(draft) }, verticalAlignment = Alignment.CenterVertically) { ListItem({ Text(legacyDraftTitle(draft), maxLines = 1, overflow = TextOverflow.Ellipsis) }, Modifier.weight(1f), tonalElevation = 0.dp, shadowElevation = 0.dp); TextButton(onClick = { model.delete(draft) }) { Text(strings().delete) } } }
        }
    }
}

// Lazy list content for the drafts screen. Each draft kind gets its own key
// prefix so keys stay unique across the sections of one list.
private fun LazyListScope.messageDraftsListContent(
    drafts: List<SmsDraftPreview>,
    privateDrafts: List<VeilidPrivateDraft>,
    fenvirexDraftsGrouped: Map<String, List<VeilidPrivateDraft>>,
    smsViewModel: SmsViewModel,
    savedRemoteDrafts: List<PrivateReply>,
    draftViewModel: DraftViewModel,
    onOpenSmsDraft: (String) -> Unit,
    veilidViewModel: VeilidViewModel,
    onOpenVeilidDraft: (VeilidPrivateDraft) -> Unit,
    onOpenSmsReply: (Draft) -> Unit,
    onOpenSavedReply: (PrivateReply) -> Unit,
    onDeleteLegacy: (Draft) -> Unit,
) {
    // Compose lazy lists reject duplicate keys, so each address may appear only once in drafts.
    // The same rule holds for identity and id in the sections below.
    items(drafts, key = { "sms:${it.address}" }) { draft ->
        DraftPreviewRow(draft) { onOpenSmsDraft(draft.address) }
    }
    items(
        privateDrafts,
        key = { "private:${it.identity}" },
    ) { draft ->
        VeilidDraftRow(
            draft = draft,
            viewModel = veilidViewModel,
            onClick = {
                onOpenVeilidDraft(draft)
            },
        )
    }
    // Map keys are unique, so "group:" keys cannot collide. Each group's reply list must be
    // non-empty, because tapping the row opens replies.last(), which throws on an empty list.
    items(
        fenvirexDraftsGrouped.toList(),
        key = { "group:${it.first}" },
    ) { (inbound, replies) ->
        DraftThreadRow(
            inbound = inbound,
            replies = replies,
            viewModel = veilidViewModel,
            onClick = {
                onOpenVeilidDraft(replies.last())
            },
        )
    }
    val replyDrafts = smsViewModel.state.replyDrafts
    items(replyDrafts, key = { "sms-reply:${it.id}" }) { draft ->
        RemoteDraftRow(
            draft = draft,
            onClick = { onOpenSmsReply(draft) },
        )
    }
    items(savedRemoteDrafts, key = { "reply:${it.id}" }) { reply ->
        SavedReplyDraftRow(
            reply = reply,
            messageTitle = veilidViewModel.titleFor(reply.inboundId),
            onClick = { onOpenSavedReply(reply) },
        )
    }
    // Legacy drafts can only be deleted from here, not opened.
    items(draftViewModel.state.drafts, key = { "legacy:${it.id}" }) { draft ->
        LegacyDraftRow(draft = draft, onDelete = { onDeleteLegacy(draft) })
    }
    // The placeholder appears only when all six sections above are empty. A new section must be
    // added to this check, or the placeholder would show alongside its rows.
    if (drafts.isEmpty() &&
        privateDrafts.isEmpty() &&
        fenvirexDraftsGrouped.isEmpty() &&
        savedRemoteDrafts.isEmpty() &&
        smsViewModel.state.replyDrafts.isEmpty() &&
        draftViewModel.state.drafts.isEmpty()
    ) {
        item { Text("No drafts.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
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
