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

// The recipient prompts (carrier, identity, pairing, group menu, import card) of the recipient picker.
internal fun phonePickerResult(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    smsViewModel: SmsViewModel,
    context: Context,
    sending: MutableState<Boolean>,
    keyboard: () -> Unit,
    working: MutableState<Boolean>,
    result: ActivityResult
) {
    // A cancelled pick or a result without a URI is ignored.
    if (result.resultCode != Activity.RESULT_OK) return
    val uri = result.data?.data ?: return
    // Only results handed out by the contacts provider are read.
    val authorisedPick = if (
        uri.scheme == ContentResolver.SCHEME_CONTENT &&
        uri.authority == android.provider.ContactsContract.AUTHORITY
    ) uri else null
    if (authorisedPick != null) coroutineScope.launch {
        handlePickedContact(smsViewModel, context, authorisedPick, sending, keyboard, working)
    }
}

internal suspend fun handlePickedContact(
    smsViewModel: SmsViewModel,
    context: Context,
    contact: Uri,
    sending: MutableState<Boolean>,
    keyboard: () -> Unit,
    working: MutableState<Boolean>
) {
    // Each pick takes a new key, so a result is applied only while it belongs to the latest pick
    // and the coroutine is still active. A superseded pick leaves working for the newer one to
    // clear.
    val key = ++pickerKey
    working.value = true
    // The lookup runs on the IO dispatcher and yields a Result, so a failure lands in onFailure
    // instead of being thrown here.
    withContext(Dispatchers.IO) { pickedPhoneNumbers(context, contact) }.fold(
        onSuccess = { numbers ->
            if (!currentCoroutineContext().isActive || pickerKey != key) return
            working.value = false
            when (numbers.size) {
                0 -> { keyboard(); smsViewModel.compose(); smsViewModel.pickerFailed() }
                1 -> { smsViewModel.composeRecipientSection(); chooseNumber(smsViewModel, keyboard, sending, numbers.single()) }
                else -> smsViewModel.showContactChoices(numbers)
            }
        },
        onFailure = {
            if (currentCoroutineContext().isActive && pickerKey == key) {
                working.value = false
                keyboard()
                smsViewModel.compose()
                smsViewModel.pickerFailed()
            }
        }
    )
}

@Composable
private fun CarrierButton(
    mmsViewModel: MmsViewModel,
    viewModel: SmsViewModel,
    onCarrierChosen: () -> Unit,
    showCarrierPrompt: MutableState<Boolean>,
    pickerBusy: MutableState<Boolean>,
    showIdentityPicker: MutableState<Boolean>,
) {
    val chooseCarrier = remember(mmsViewModel, viewModel, onCarrierChosen) {
        {
            // The prompt is hidden before the conversation starts, so it does not stay open over
            // the picker.
            showCarrierPrompt.value = false
            carrierConversation(mmsViewModel, viewModel, pickerBusy, showIdentityPicker, onCarrierChosen)
        }
    }
    TextButton(onClick = chooseCarrier) { Text(stringResource(R.string.carrier_button)) }
}

internal fun onContactsButtonClick(
    context: Context,
    contactsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionPermanentlyDenied: MutableState<Boolean>,
    settingsUnavailable: MutableState<Boolean>,
) {
    // Once permission is permanently denied, the launcher returns a denial without showing a
    // dialog, so the app's settings page is opened instead.
    if (permissionPermanentlyDenied.value) {
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        } catch (e: ActivityNotFoundException) {
            // No activity handles the settings intent, so the UI is told to show another path.
            settingsUnavailable.value = true
        }
    } else {
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}

@Composable
private fun RowScope.ContactsButtonLabel(permissionPermanentlyDenied: MutableState<Boolean>) = Text(
    text = stringResource(
        if (permissionPermanentlyDenied.value) {
            R.string.contacts_settings
        } else {
            R.string.contacts_use
        },
    ),
)

internal fun showPermissionRationale(permissionRationaleShown: MutableState<Boolean>) {
    permissionRationaleShown.value = true
}

internal fun hidePermissionRationale(permissionRationaleShown: MutableState<Boolean>) {
    permissionRationaleShown.value = false
}

internal fun clearSelectedRecipient(selectedRecipient: MutableState<RecipientChoice?>) {
    selectedRecipient.value = null
}

private fun LazyListScope.recipientListContent(
    viewModel: SmsViewModel,
    displayText: String,
    recipients: List<RecipientChoice>,
    groupViewModel: VeilidGroupViewModel?,
    mmsViewModel: MmsViewModel?,
    onCarrierChosen: () -> Unit,
    pickerBusy: MutableState<Boolean>,
    m8ViewModel: VeilidViewModel,
    onConnectIdentity: (RecipientChoice) -> Unit,
    scope: CoroutineScope,
    showIdentityPicker: MutableState<Boolean>,
    showRecipientDetails: MutableState<Boolean>,
    showPairingPrompt: MutableState<Boolean>,
    onConfigureIdentity: () -> Unit,
    showIdentityPrompt: MutableState<Boolean>,
    showGroupPrompt: MutableState<Boolean>,
) {
    // The direct SMS row appears only when the typed text can be chosen and no carrier contact
    // already has the same number. Both sides are compared through phoneDisplayKey, so formatting
    // differences still count as a match. A null contact address is compared as an empty string.
    val selectableRecipients = viewModel.canChooseRecipient(displayText)
    val smsHasCarrierContact = selectableRecipients &&
        recipients.any { recipient ->
            recipient.carrier && phoneDisplayKey(recipient.address.orEmpty()) == phoneDisplayKey(displayText)
        }
    if (selectableRecipients && !smsHasCarrierContact) {
        item {
            // recipients is a key so the check runs against the current list rather than the one
            // captured at first composition.
            val pickSms: () -> Unit = remember(displayText, viewModel, onCarrierChosen, recipients) {
                { isRecipientReady(displayText, recipients, viewModel, onCarrierChosen, pickerBusy) }
            }
            DestinationRow(
                displayText.trim(),
                stringResource(R.string.m8_sms),
                true,
                pickSms,
            )
        }
    }
    // Keys must be unique within the list, since Compose rejects duplicate keys. They also keep
    // each row's remembered onPick tied to its recipient when the list reorders.
    items(recipients, key = { it.key }) { recipient ->
        val isLocal = viewModel.state.localAddress == recipient.address
        // Every captured value is a key, so a change to any of them rebuilds the action instead of
        // leaving a stale capture.
        val onPick = remember(
            recipient,
            isLocal,
            viewModel,
            groupViewModel,
            onCarrierChosen,
            m8ViewModel,
            onConnectIdentity,
            scope,
            pickerBusy,
            showIdentityPicker,
            showRecipientDetails,
            showPairingPrompt,
        ) {
            pickRecipientAction(
                recipient = recipient,
                isLocal = isLocal,
                viewModel = viewModel,
                groupViewModel = groupViewModel,
                onCarrierChosen = onCarrierChosen,
                m8ViewModel = m8ViewModel,
                onConnectIdentity = onConnectIdentity,
                scope = scope,
                pickerBusy = pickerBusy,
                showIdentityPicker = showIdentityPicker,
                showRecipientDetails = showRecipientDetails,
                showPairingPrompt = showPairingPrompt,
            )
        }
        DestinationRow(
            when {
                // PendingSas is checked before AddressEcho. Only when neither applies does the row
                // show the display name.
                m8ViewModel.routeState(recipient) is M8ContactRouteState.PendingSas -> stringResource(
                    R.string.m8_compare_destination,
                )
                m8ViewModel.routeState(recipient) is M8ContactRouteState.AddressEcho -> stringResource(
                    R.string.m8_path_check_needed,
                )
                else -> recipient.displayName
            },
            when {
                // The first matching branch wins. "Current identity" needs both an open thread and
                // the local address.
                m8ViewModel.state.currentThread != null && isLocal -> stringResource(R.string.identity_current)
                recipient.carrier -> stringResource(R.string.destination_carrier)
                recipient in m8ViewModel.groupContacts -> stringResource(R.string.m8_group)
                m8ViewModel.canConnect(recipient) -> m8ViewModel.routeStatus(recipient).ifBlank {
                    stringResource(R.string.m8_not_paired)
                }
                // An empty route status falls back to a text that depends on whether the contact
                // can connect or be seen.
                !m8ViewModel.canSeeContact(recipient) -> m8ViewModel.routeStatus(recipient).ifBlank {
                    stringResource(R.string.m8_not_reachable)
                }
                else -> m8ViewModel.routeStatus(recipient)
                    .ifBlank { stringResource(R.string.m8_not_paired) }
            },
            if (recipient.carrier) {
                // Carrier rows are always enabled. Other rows are disabled for the local address
                // or when canChatContact is false.
                true
            } else {
                viewModel.state.localAddress != recipient.address && m8ViewModel.canChatContact(recipient)
            },
            onPick,
            m8ViewModel.routeFingerprint(recipient, scope),
            m8ViewModel.routeState(recipient) is M8ContactRouteState.PathChecking ||
                m8ViewModel.routeState(recipient) is M8ContactRouteState.PendingSas,
        )
    }
    item {
        val configureOwner = remember(m8ViewModel, onConfigureIdentity) {
            {
                // With no identity, the configure flow runs instead of the prompt. Otherwise the
                // old problem is cleared so the prompt does not open with a stale error.
                if (m8ViewModel.state.identity.isEmpty()) {
                    onConfigureIdentity()
                } else {
                    m8ViewModel.clearProblem()
                    showIdentityPrompt.value = true
                }
            }
        }
        TextButton(onClick = configureOwner) { Text(stringResource(R.string.identity_button)) }
    }
    // The group button is hidden when there is no group model or no eligible contact.
    if (groupViewModel != null && groupViewModel.eligibleContacts.isNotEmpty()) {
        item {
            val openGroupPicker = remember(groupViewModel) {
                {
                    groupViewModel.clearProblem()
                    showGroupPrompt.value = true
                }
            }
            TextButton(onClick = openGroupPicker) { Text(stringResource(R.string.m8_new_group)) }
        }
    }
    if (mmsViewModel != null) {
        item {
            val sendMms = remember(mmsViewModel, viewModel, onCarrierChosen) {
                { carrierConversation(mmsViewModel, viewModel, pickerBusy, showIdentityPicker, onCarrierChosen) }
            }
            TextButton(
                onClick = sendMms,
                enabled = !pickerBusy.value &&
                    !mmsViewModel.busy &&
                    viewModel.state.canStageCarrierMms(),
            ) { Text(stringResource(R.string.mms_start)) }
        }
    }
}

/**
 * When MMS exists, the carrier choice is asked first. Otherwise focus moves to the body.
 */
internal fun requestCarrierFocus(mmsViewModel: MmsViewModel?, bodyFocus: FocusRequester, showCarrierPrompt: MutableState<Boolean>) {
    if (mmsViewModel != null) {
        showCarrierPrompt.value = true
    } else {
        bodyFocus.requestFocus()
    }
}

internal fun sendSmsIfUnchanged(
    viewModel: SmsViewModel,
    displayText: String,
    recipients: List<RecipientChoice>,
    requestBodyFocus: () -> Unit,
    showIdentityPrompt: MutableState<Boolean>,
) {
    val body = viewModel.state.body.text
    val directSmsUnambiguous = viewModel.state.recipient.text.isBlank() &&
        viewModel.canChooseRecipient(displayText)
    // The && short-circuits, so isRecipientReady runs only when the recipient field is blank and
    // the typed text can be chosen.
    val canSend = directSmsUnambiguous &&
        isRecipientReady(
        displayText,
        recipients,
        viewModel,
        requestBodyFocus,
        showIdentityPrompt,
    )
    // Sends only if the body is still the one read before the recipient was chosen.
    if (canSend && viewModel.state.body.text == body) viewModel.sendSms()
}

internal fun dismissCarrierPrompt(showCarrierPrompt: MutableState<Boolean>) {
    showCarrierPrompt.value = false
}

// Composables and click handlers behind the message recipient picker's buttons and import card.
@Composable
private fun dismissAndRefocusButton(requester: FocusRequester, pickerShown: MutableState<Boolean>) {
    TextButton(onClick = { dismissAndRefocus(pickerShown, requester) }) {
        Text(stringResource(R.string.shell_cancel))
    }
}

private fun dismissAndRefocus(pickerShown: MutableState<Boolean>, requester: FocusRequester) {
    // The picker is hidden first, then focus goes back to the requester's field.
    pickerShown.value = false
    requester.requestFocus()
}

private fun clearRoute(recipient: MutableState<InboxRoute?>) {
    recipient.value = null
}

@Composable
private fun privateConversationButton(
    sms: SmsViewModel,
    veilid: VeilidViewModel,
    onPrivatePhone: () -> Unit,
    select: (InboxRoute) -> Unit,
    manager: VeilidGroupViewModel,
    scope: CoroutineScope,
    recipient: MutableState<InboxRoute?>,
    firstFlag: MutableState<Boolean>,
    secondFlag: MutableState<Boolean>
) {
    TextButton(
        onClick = { startPrivateConversation(recipient, sms, veilid, onPrivatePhone, select, manager, scope, firstFlag, secondFlag) },
    ) { Text(stringResource(R.string.shell_ok)) }
}

private fun startPrivateConversation(
    recipient: MutableState<InboxRoute?>,
    sms: SmsViewModel,
    veilid: VeilidViewModel,
    onPrivatePhone: () -> Unit,
    select: (InboxRoute) -> Unit,
    manager: VeilidGroupViewModel,
    scope: CoroutineScope,
    firstFlag: MutableState<Boolean>,
    secondFlag: MutableState<Boolean>
) {
    // The route must be read before the state is cleared, because clearing makes it null. The `!!`
    // throws if the button is clicked while no recipient is set.
    val route = recipient.value!!
    // The state is cleared before the conversation starts. The already captured route is passed
    // on, so later code never sees a stale selection.
    recipient.value = null
    privateConversation(sms, veilid, onPrivatePhone, select, manager, scope, firstFlag, secondFlag, recipient, route, true)
}

@Composable
private fun clearRouteButton(recipient: MutableState<InboxRoute?>) {
    TextButton(onClick = { clearRouteOnDismiss(recipient) }) {
        Text(stringResource(R.string.shell_cancel))
    }
}

private fun clearRouteOnDismiss(recipient: MutableState<InboxRoute?>) {
    recipient.value = null
}

private fun hideImportIfIdle(veilid: VeilidViewModel, importShown: MutableState<Boolean>) {
    // A running import is never dismissed. The dialog stays open until `busy` clears.
    if (!veilid.busy) importShown.value = false
}

@Composable
private fun importCardColumn(veilid: VeilidViewModel) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = veilid.importCard,
            onValueChange = veilid::card,
            modifier = Modifier.fillMaxWidth().messageFieldFocus(),
            enabled = !veilid.busy,
            label = { Text(stringResource(R.string.veilid_import_card)) },
            minLines = 3,
            maxLines = 6,
        )
        if (veilid.problem) {
            Text(text = stringResource(R.string.veilid_problem), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun importButton(veilid: VeilidViewModel, importPending: MutableState<Boolean>) {
    TextButton(
        enabled = !veilid.busy && veilid.importCard.isNotBlank(),
        onClick = { importContact(veilid, importPending) },
    ) { Text(stringResource(R.string.shell_ok)) }
}

private fun importContact(veilid: VeilidViewModel, importPending: MutableState<Boolean>) {
    // The pending flag is set before the import starts, so it is already true even if the import
    // finishes at once.
    importPending.value = true
    veilid.importContact()
}

@Composable
private fun cancelImportButton(veilid: VeilidViewModel, importShown: MutableState<Boolean>) {
    TextButton(enabled = !veilid.busy, onClick = { hideImport(importShown) }) {
        Text(stringResource(R.string.shell_cancel))
    }
}

private fun hideImport(importShown: MutableState<Boolean>) {
    importShown.value = false
}

private fun pickGroupRoute(
    manager: VeilidGroupViewModel,
    groupMenuShown: MutableState<Boolean>,
    onPrivatePhone: () -> Unit,
    select: (InboxRoute) -> Unit,
    veilid: VeilidViewModel
) {
    groupMenuShown.value = false
    // The menu is hidden either way. Navigation happens only when a group is selected, and it goes
    // to that group's id under the current identity.
    manager.currentGroup?.let {
        onPrivatePhone()
        select(InboxRoute.Group(veilid.state.identity, it.id))
    }
}
