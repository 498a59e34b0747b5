package org.fenvirex.communicator

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun openCarrierConversation(
    carrierMms: MmsViewModel?,
    smsViewModel: SmsViewModel,
    sending: MutableState<Boolean>,
    transferProblem: MutableState<Boolean>,
    showConversation: () -> Unit
) {
    val viewModel = carrierMms ?: return
    if (sending.value || viewModel.busy || !canStageCarrierMms(smsViewModel.state))
        { transferProblem.value = true; return }
    val body = smsViewModel.state.body.text
    // Addresses that fail to parse leave the recipient list empty, and the conversation still
    // opens.
    val to = try {
        MmsCodec.addresses(smsViewModel.state.recipientQuery.text).joinToString(";")
    } catch (expected: Exception) { "" }
    // Sending stays set until one of the callbacks below clears it.
    sending.value = true
    transferProblem.value = false
    viewModel.open(
        to,
        body,
        onTransferProblem = {
            sending.value = false
            transferProblem.value = true
        },
        onSent = {
            smsViewModel.clearUnaddressedMessage(body)
            sending.value = false
            showConversation()
        }
    )
}

internal fun contactsPermissionResult(
    contacts: PhoneContactsViewModel?,
    contactsDenied: MutableState<Boolean>,
    granted: Boolean
) {
    contactsDenied.value = !granted
    // The list is refreshed whether or not access was granted.
    contacts?.refresh()
}

internal fun chooseNumber(
    smsViewModel: SmsViewModel,
    keyboard: () -> Unit,
    sending: MutableState<Boolean>,
    address: String
): Boolean {
    if (!smsViewModel.canChooseRecipient(address) || sending.value) return false
    keyboard()
    smsViewModel.compose()
    smsViewModel.chooseRecipient(address)
    // True only if the choice took effect: a recipient is chosen, it matches the trimmed address,
    // and no external draft is set.
    return smsViewModel.state.recipientChosen &&
        smsViewModel.state.recipient.text == address.trim() &&
        smsViewModel.state.externalDraft == null
}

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

internal fun chooseMatchingNumber(
    value: String,
    matches: List<RecipientChoice>,
    smsViewModel: SmsViewModel,
    keyboard: () -> Unit,
    sending: MutableState<Boolean>
): Boolean {
    val key = phoneDisplayKey(value) ?: return false
    // The stored address of a matching carrier choice is preferred. Otherwise the display key
    // itself is used.
    val address = matches.firstOrNull {
        it.carrier && phoneDisplayKey(it.address.orEmpty()) == key
    }?.address ?: key
    return chooseNumber(smsViewModel, keyboard, sending, address)
}

private fun openPrivateConversation(
    smsViewModel: SmsViewModel,
    veilidViewModel: VeilidViewModel,
    keyboard: () -> Unit,
    showConversation: (InboxRoute) -> Unit,
    groupViewModel: VeilidGroupViewModel?,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    sending: MutableState<Boolean>,
    transferProblem: MutableState<Boolean>,
    selectedPrivate: MutableState<InboxRoute>,
    route: InboxRoute,
    confirmed: Boolean = false
) {
    if (sending.value || !isCurrent(route, smsViewModel.state, veilidViewModel.state)) return
    // A typed carrier recipient means the message is addressed. It is not moved into a private
    // conversation.
    if (smsViewModel.state.recipient.text.isNotBlank()) {
        transferProblem.value = true
        return
    }
    val body = smsViewModel.state.body.text
    // With nothing to carry over, the conversation just opens.
    if (body.isEmpty()) { keyboard(); showConversation(route); return }
    val savedDraft = when (route) {
        is InboxRoute.Private -> veilidViewModel.savedDrafts.firstOrNull {
            it.contact == route.contact && it.identity == route.identity
        }
        is InboxRoute.Group -> groupViewModel?.savedDrafts?.get(route.group)
        else -> return
    }
    // A saved draft that is still pending blocks sending.
    if (savedDraft?.pending != null) { transferProblem.value = true; return }
    // A different non-empty saved draft would be overwritten. The route is stored in
    // selectedPrivate and nothing is sent unless confirmed is true.
    if (!confirmed && savedDraft?.body?.isNotEmpty() == true && savedDraft.body != body) {
        selectedPrivate.value = route
        return
    }
    sending.value = true
    transferProblem.value = false
    coroutineScope.launch {
        try {
            when (route) {
                is InboxRoute.Private -> {
                    check(veilidViewModel.draftReady)
                    veilidViewModel.contact(route.contact)
                    veilidViewModel.text(body)
                    check(veilidViewModel.messageText == body); veilidViewModel.awaitDraftPersistence()
                }
                is InboxRoute.Group -> {
                    val viewModel = groupViewModel
                    check(viewModel != null && viewModel.draftReady)
                    viewModel.select(route.group)
                    viewModel.text(body)
                    check(viewModel.text == body); viewModel.awaitDraftPersistence()
                }
                else -> error("Choose a private conversation")
            }
            // Saving the draft suspends, so the route is checked again before the unaddressed
            // message is cleared and the conversation opened.
            check(isCurrent(route, smsViewModel.state, veilidViewModel.state))
            smsViewModel.clearUnaddressedMessage(body)
            keyboard()
            showConversation(route)
        } catch (expected: CancellationException) { throw expected }
          catch (expected: Exception) { transferProblem.value = true }
          finally { sending.value = false }
    }
}

internal fun keyboardNumberDone(
    address: String,
    choices: List<RecipientChoice>,
    smsViewModel: SmsViewModel,
    keyboard: () -> Unit,
    sending: MutableState<Boolean>
) {
    chooseMatchingNumber(address, choices, smsViewModel, keyboard, sending)
}

internal fun launchPhonePicker(
    picker: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pickerUnavailable: MutableState<Boolean>
) {
    try {
        picker.launch(
            Intent(Intent.ACTION_PICK)
                .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE)
        )
    } catch (expected: ActivityNotFoundException) { pickerUnavailable.value = true }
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
