package org.fenvirex.communicator

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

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
            setShowCarrierPrompt(showCarrierPrompt, false)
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
    if (isPermissionPermanentlyDenied(permissionPermanentlyDenied)) {
        try {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        } catch (e: ActivityNotFoundException) {
            // No activity handles the settings intent, so the UI is told to show another path.
            setSettingsUnavailable(settingsUnavailable, true)
        }
    } else {
        contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}

@Composable
private fun RowScope.ContactsButtonLabel(permissionPermanentlyDenied: MutableState<Boolean>) = Text(
    text = stringResource(
        if (isPermissionPermanentlyDenied(permissionPermanentlyDenied)) {
            R.string.contacts_settings
        } else {
            R.string.contacts_use
        },
    ),
)

internal fun showPermissionRationale(permissionRationaleShown: MutableState<Boolean>) {
    setPermissionRationaleShown(permissionRationaleShown, true)
}

internal fun hidePermissionRationale(permissionRationaleShown: MutableState<Boolean>) {
    setPermissionRationaleShown(permissionRationaleShown, false)
}

internal fun clearSelectedRecipient(selectedRecipient: MutableState<RecipientChoice?>) {
    setSelectedRecipient(selectedRecipient, null)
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
                    setShowIdentityPrompt(showIdentityPrompt, true)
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
                    setShowGroupPrompt(showGroupPrompt, true)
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
                enabled = !isPickerBusy(pickerBusy) &&
                    !mmsViewModel.busy &&
                    canStageCarrierMms(viewModel.state),
            ) { Text(stringResource(R.string.mms_start)) }
        }
    }
}

/**
 * When MMS exists, the carrier choice is asked first. Otherwise focus moves to the body.
 */
internal fun requestCarrierFocus(mmsViewModel: MmsViewModel?, bodyFocus: FocusRequester, showCarrierPrompt: MutableState<Boolean>) {
    if (mmsViewModel != null) {
        setShowCarrierPrompt(showCarrierPrompt, true)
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
    setShowCarrierPrompt(showCarrierPrompt, false)
}
