/*
 * Draws the screens of a local draft app from a DraftViewModel: DraftApp reads model.state and
 * shows exactly one of settings, the draft composer or the inbox, with a delete-confirmation
 * dialog drawn over whichever is active. Each screen reads the current DraftUiState and sends user
 * actions back as model calls such as newDraft, edit, save, openSettings or setTheme; new state
 * from the model then recomposes the tree. The inbox and composer push their scroll positions into
 * the model through snapshotFlow collectors and read them back as initial values when recreated.
 * Optional host callbacks add inbox, SMS review, language and messaging-settings controls; a null
 * callback hides the control or swaps in a fallback.
 */
package org.fenvirex.communicator

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * Root screen router; settings outrank the editor in both the back handler and the screen choice,
 * so with both open, back closes settings and the composer shows again.
 */
@Composable
fun DraftApp(
    model: DraftViewModel,
    onLanguageSettings: (() -> Unit)? = null,
    onInbox: (() -> Unit)? = null,
    onSmsReview: ((Draft) -> Unit)? = null,
    onMessagingSettings: (() -> Unit)? = null,
    onEditorBack: (() -> Unit)? = null,
) {
    val state = model.state
    // Enabled only off the inbox, so a back press on the inbox is left to the system.
    BackHandler(enabled = state.settingsOpen || state.editor != null) {
        when {
            state.settingsOpen -> model.closeSettings()
            // A host callback replaces model.back(); the same callback is handed to the composer's
            // Back button below.
            onEditorBack != null -> onEditorBack()
            else -> model.back()
        }
    }

    Surface(Modifier.fillMaxSize()) {
        // Outer box applies system-bar and keyboard insets so fields are not hidden under the IME.
        Box(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Caps content at 720dp; with the outer TopCenter alignment this centres the column on
            // wide screens.
            Box(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                when {
                    state.settingsOpen -> FoundationSettings(state, model, onLanguageSettings, onMessagingSettings)
                    // Without a host callback, Back uses a DraftBackAction built once per model by
                    // remember, so the lambda identity stays stable across recompositions.
                    state.editor != null -> DraftComposer(state, model, onSmsReview, onEditorBack ?: remember(model) { DraftBackAction(model) })
                    else -> DraftInbox(state, model, onInbox)
                }
            }
        }
    }

    // Shown on top of any screen; tapping outside or pressing back calls cancelDelete, the same as
    // the Cancel button's model action.
    if (state.confirmingDelete) {
        AlertDialog(
            onDismissRequest = model::cancelDelete,
            confirmButton = {
                TextButton(onClick = remember(model) { DraftDeleteAction(model) }, content = DraftScreensComposables.deleteDraftButton)
            },
            dismissButton = {
                TextButton(onClick = remember(model) { DraftCancelDeleteAction(model) }, content = DraftScreensComposables.cancelButton)
            },
            title = DraftScreensComposables.deleteDraftTitle,
            text = DraftScreensComposables.deleteDraftDetail,
        )
    }
}

/**
 * Has two layouts: a plain scrolling column while loading, then a LazyColumn once drafts are
 * known.
 */
@Composable
private fun DraftInbox(
    state: DraftUiState,
    model: DraftViewModel,
    onInbox: (() -> Unit)?,
) {
    // While loading, the actions row still appears but NewDraftButton is disabled by
    // state.loading; the early return skips the list and its scroll tracking.
    if (state.loading) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ScreenHeading(stringResource(R.string.welcome_title))
            InboxActions(state, model)
            Text(stringResource(R.string.sending_unavailable))
            CircularProgressIndicator()
            StatusText(stringResource(R.string.loading_drafts))
        }
        return
    }

    // The saved index and offset are used only when this state is first created, restoring the
    // last position on re-entry.
    val listState = rememberLazyListState(model.inboxIndex, model.inboxOffset)
    // Keep the inbox scroll position in the view model so it survives leaving the screen.
    LaunchedEffect(listState) {
        // Emits a new pair whenever either the first visible item or its offset changes; the
        // effect restarts only if listState itself is replaced.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect(DraftInboxScrollCollector(model))
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed string keys keep item identity stable as conditional items come and go; LazyColumn
        // rejects duplicate keys, so draft keys must not match these strings.
        item(key = "heading", content = DraftScreensComposables.welcomeTitle)
        if (onInbox != null) item(key = "sample-inbox") {
            TextButton(onInbox) { Text(stringResource(R.string.launcher_inbox)) }
        }
        item(key = "actions") { InboxActions(state, model) }
        item(key = "availability", content = DraftScreensComposables.sendingUnavailable)
        // A failure to open drafts replaces the whole draft section with an error and a retry
        // button, and also disables New draft.
        if (state.problem == DraftProblem.OPEN) {
            item(key = "open-error", content = DraftScreensComposables.openDraftsFailed)
            item(key = "retry") { Button(remember(model) { DraftRetryAction(model) }, content = DraftScreensComposables.retryButton) }
        } else {
            item(key = "draft-heading", content = DraftScreensComposables.localDraftsHeading)
            // The limit notice sits above the list, and drafts are still listed under it.
            if (state.problem == DraftProblem.LIMIT) {
                item(key = "limit", content = DraftScreensComposables.draftCountLimit)
            }
            // For an empty list both notices are added and items(0) adds no rows.
            if (state.drafts.isEmpty()) {
                item(key = "empty", content = DraftScreensComposables.emptyDrafts)
                item(key = "empty-detail", content = DraftScreensComposables.draftsLocalDetail)
            }
            val drafts = state.drafts
            // Rows are addressed by index; each key comes from DraftInboxKeyLookup built from the
            // id selector and this same list snapshot.
            items(drafts.size, key = DraftInboxKeyLookup({ it.id }, drafts)) { index ->
                DraftInboxItemContent(drafts, model).Content(index)
            }
        }
    }
}

@Composable
private fun InboxActions(state: DraftUiState, model: DraftViewModel) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Narrow screens and large fonts stack the buttons instead of sharing a row.
        val stacked = maxWidth < 360.dp || LocalDensity.current.fontScale >= 1.5f
        if (stacked) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                NewDraftButton(state, model, Modifier.fillMaxWidth())
                SettingsButton(model, Modifier.fillMaxWidth())
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Equal weights split the row width evenly between the two buttons.
                NewDraftButton(state, model, Modifier.weight(1f))
                SettingsButton(model, Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun NewDraftButton(state: DraftUiState, model: DraftViewModel, modifier: Modifier) {
    // Creating a draft is blocked while loading and after a failed open, matching the retry-only
    // inbox shown for that problem.
    Button(model::newDraft, modifier, enabled = !state.loading && state.problem != DraftProblem.OPEN, content = DraftScreensComposables.newDraftButton)
}

@Composable
private fun SettingsButton(model: DraftViewModel, modifier: Modifier) {
    TextButton(model::openSettings, modifier, content = DraftScreensComposables.settingsButton)
}

@Composable
private fun DraftComposer(
    state: DraftUiState,
    model: DraftViewModel,
    onSmsReview: ((Draft) -> Unit)?,
    onBack: () -> Unit,
) {
    // Draws nothing when no draft is being edited.
    val editor = state.editor ?: return
    // The 256 and 16000 limits are repeated in the field counters and error flags below, so all
    // places must change together; lengths count UTF-16 chars. Example: a 257-char recipient flags
    // its field, shows the limit message and disables Save.
    val characterLimitsValid = editor.recipient.length <= 256 &&
        editor.body.length <= 16000
    // Restores the composer scroll from the model and reports every change back, as the inbox
    // does.
    val scroll = rememberScrollState(model.composerScroll)
    LaunchedEffect(scroll) {
        snapshotFlow { scroll.value }.collect(DraftComposerScrollCollector(model))
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeading(stringResource(R.string.compose_draft))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Back and Delete are locked during a save; autosaving does not lock them.
            TextButton(onBack, Modifier.weight(1f), enabled = !state.saving, content = DraftScreensComposables.backButton)
            TextButton(model::askDelete, Modifier.weight(1f), enabled = !state.saving, content = DraftScreensComposables.deleteDraftMenuButton)
        }
        Text(stringResource(R.string.sending_unavailable))
        Text(
            stringResource(R.string.choose_transport),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.labelLarge,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip passes only the transport to model.edit; selection follows
            // editor.transport, so one chip is selected at most.
            FilterChip(
                selected = editor.transport == DraftTransport.SMS_MMS,
                onClick = { model.edit(transport = DraftTransport.SMS_MMS) },
                label = DraftScreensComposables.transportSms,
                enabled = !state.saving,
            )
            FilterChip(
                selected = editor.transport == DraftTransport.VEILID,
                onClick = { model.edit(transport = DraftTransport.VEILID) },
                label = DraftScreensComposables.transportVeilid,
                enabled = !state.saving,
            )
        }
        // The field value is rebuilt each composition from the editor text plus the selection and
        // IME composition kept in the model, so cursor and composing text survive recomposition;
        // editRecipient receives the whole TextFieldValue.
        OutlinedTextField(
            value = TextFieldValue(
                text = editor.recipient,
                selection = model.recipientSelection,
                composition = model.recipientComposition,
            ),
            onValueChange = model::editRecipient,
            Modifier.fillMaxWidth().messageFieldFocus(),
            enabled = !state.saving,
            label = DraftScreensComposables.recipientLabel,
            supportingText = {
                Text(
                    pluralStringResource(
                        R.plurals.character_limit,
                        editor.recipient.length,
                        editor.recipient.length,
                        256,
                    )
                )
            },
            isError = editor.recipient.length > 256,
            singleLine = true,
        )
        OutlinedTextField(
            value = TextFieldValue(
                text = editor.body,
                selection = model.bodySelection,
                composition = model.bodyComposition,
            ),
            onValueChange = model::editBody,
            Modifier.fillMaxWidth().messageFieldFocus(),
            enabled = !state.saving,
            label = DraftScreensComposables.draftMessage,
            supportingText = {
                Text(
                    pluralStringResource(
                        R.plurals.character_limit,
                        editor.body.length,
                        editor.body.length,
                        16000,
                    )
                )
            },
            isError = editor.body.length > 16000,
            minLines = 4,
            maxLines = 10,
        )
        // A save failure takes precedence, so at most one error line is shown.
        if (state.problem == DraftProblem.SAVE) {
            StatusText(stringResource(R.string.save_draft_failed), true)
        } else if (!characterLimitsValid || state.problem == DraftProblem.LIMIT) {
            StatusText(stringResource(R.string.draft_text_limit), true)
        }
        // Checked in order: any save in progress, then unsaved edits, then whether the draft is
        // already in the saved list. Example: a fresh, untouched draft not in state.drafts shows
        // new_draft_status.
        val saveStatus = when {
            state.saving || state.autosaving -> R.string.saving_draft
            state.dirty -> R.string.unsaved_draft
            state.drafts.any { it.id == editor.id } -> R.string.saved_draft
            else -> R.string.new_draft_status
        }
        StatusText(stringResource(saveStatus))
        // A fresh draft can be saved once even without edits; after that Save needs new edits.
        // Autosaving does not block a manual save.
        val canSave = !state.saving &&
            characterLimitsValid &&
            (state.dirty || state.drafts.none { it.id == editor.id })
        Button(onClick = { model.save() }, enabled = canSave, content = DraftScreensComposables.saveDraftButton)
        // Review is offered only for SMS/MMS drafts and only when the host supplied a handler.
        if (editor.transport == DraftTransport.SMS_MMS && onSmsReview != null) {
            // Requires a clean, stored draft: nothing saving, no unsaved edits, no save failure,
            // the id present in the saved list, and a non-blank recipient and body. Any edit sets
            // dirty and disables it until saved again.
            val canReviewInternally = !state.saving && !state.autosaving && !state.dirty &&
                state.problem != DraftProblem.SAVE &&
                state.drafts.any { it.id == editor.id } &&
                editor.recipient.isNotBlank() && editor.body.isNotBlank()
            // Hands over the editor snapshot from this composition.
            Button(onClick = { onSmsReview(editor) }, enabled = canReviewInternally, content = DraftScreensComposables.smsReviewButton)
            Text(stringResource(R.string.sms_draft_review_detail), style = MaterialTheme.typography.bodySmall)
        }
        Text(stringResource(R.string.save_before_leaving), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Settings screen; every change goes straight to a model setter, with no separate apply step.
 */
@Composable
private fun FoundationSettings(
    state: DraftUiState,
    model: DraftViewModel,
    onLanguageSettings: (() -> Unit)?,
    onMessagingSettings: (() -> Unit)?,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeading(stringResource(R.string.settings))
        // Calls the same model action as the system back handler when settings are open.
        TextButton(model::closeSettings, content = DraftScreensComposables.backButtonSecondary)
        if (onMessagingSettings != null) {
            TextButton(onMessagingSettings, content = DraftScreensComposables.accountSettingsButton)
        }
        Text(
            stringResource(R.string.appearance),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        // selectableGroup marks the rows as one radio group for accessibility services.
        Column(Modifier.selectableGroup()) {
            // One row per AppTheme entry; the when below is an expression and must cover every
            // entry, so a new theme needs a string here before it compiles.
            AppTheme.entries.forEach { theme ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = state.theme == theme,
                            onClick = { model.setTheme(theme) },
                            role = Role.RadioButton,
                        )
                        // The whole row is read as one option.
                        .semantics(mergeDescendants = true) {}
                        .heightIn(min = 48.dp)
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    RadioButton(selected = state.theme == theme, onClick = null)
                    Text(
                        stringResource(
                            when (theme) {
                                AppTheme.SYSTEM -> R.string.theme_system
                                AppTheme.LIGHT -> R.string.theme_light
                                AppTheme.DARK -> R.string.theme_dark
                            }
                        )
                    )
                }
            }
        }
        Text(
            stringResource(R.string.privacy),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        // Same pattern as the theme rows: toggleable passes the flipped value to setScreenPrivacy,
        // and the Switch only draws.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = state.screenPrivacy,
                    onValueChange = model::setScreenPrivacy,
                    role = Role.Switch,
                )
                .semantics(mergeDescendants = true) {}
                .heightIn(min = 48.dp)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.hide_screen), Modifier.weight(1f))
            Switch(checked = state.screenPrivacy, onCheckedChange = null)
        }
        Text(stringResource(R.string.hide_screen_detail), style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(R.string.language),
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
        )
        // Without a host handler, language cannot be changed here and a note is shown instead.
        if (onLanguageSettings != null) {
            Button(onLanguageSettings, content = DraftScreensComposables.changeLanguageButton)
        } else {
            Text(stringResource(R.string.language_follows_device))
        }
        Text(
            stringResource(R.string.settings_local_detail),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Heading semantics let screen readers jump between screen titles.
 */
@Composable
internal fun ScreenHeading(text: String) {
    Text(text, Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineMedium)
}

/**
 * A polite live region announces text changes without interrupting speech; error only selects the
 * error colour.
 */
@Composable
internal fun StatusText(text: String, error: Boolean = false) {
    Text(
        text,
        Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = if (error) {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurface
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
internal fun transportLabel(transport: DraftTransport?): String = stringResource(
    when (transport) {
        DraftTransport.SMS_MMS -> R.string.transport_sms
        DraftTransport.VEILID -> R.string.transport_veilid
        null -> R.string.transport_unselected
    }
)
