package org.fenvirex.communicator

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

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
