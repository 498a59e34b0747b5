package org.fenvirex.communicator

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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

@Composable fun MessageDrafts(model: DraftViewModel, sms: SmsViewModel, veilid: VeilidViewModel, groups: VeilidGroupViewModel, replies: List<PrivateReply>, onBack: () -> Unit, onOpen: (InboxRoute) -> Unit, onLegacy: (Draft) -> Unit, onSms: (String) -> Unit, onSmsReply: (String) -> Unit, onReply: (PrivateReply) -> Unit) {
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
            if (sms.state.loadingDrafts) item { LoadingTextItem(strings().loadingSmsDrafts) }
            else if (drafts.isNotEmpty()) item { SectionHeader(strings().smsDraftsTitle) }
            // Keys must be unique across the whole LazyColumn, so one thread id can appear in only
            // one SMS draft row.
            items(drafts, key = { it.threadId }) { draft -> Row(Modifier.fillMaxWidth().clickable { onSms(draft.address) }, verticalAlignment = Alignment.CenterVertically) { ListItem({ Text(smsDraftTitle(draft.address, draft.body)) }, Modifier.weight(1f), tonalElevation = 0.dp, shadowElevation = 0.dp); TextButton(onClick = { sms.deleteDraft(draft.threadId) }) { Text(strings().delete) } } }
            // Disabled during a load so repeated taps cannot start overlapping page loads.
            if (sms.state.hasMoreDrafts) { item { TextButton(onClick = sms::loadMoreDrafts, enabled = !sms.state.loadingDrafts) { Text(strings().loadMoreDrafts) } } }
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
